package com.zennovia.camera.Views;

import android.view.View;

/**
 * The show and hide of the camera controls: VISIBLE growing and fading in, or shrinking and
 * fading out to GONE; without animation the state is set at once. Call show and hide on the UI
 * thread; postShow and postHide post them to it.
 */
final class ShowHideAnimation {

    private ShowHideAnimation() {
    }

    static void show(View view, boolean animate) {
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.setAlpha(animate ? 0f : 1f);
        view.setScaleX(animate ? 0.5f : 1f);
        view.setScaleY(animate ? 0.5f : 1f);
        if (animate)
            view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).start();
    }

    static void postShow(final View view, final boolean animate) {
        view.post(new Runnable() {
            @Override
            public void run() {
                show(view, animate);
            }
        });
    }

    static void postHide(final View view, final boolean animate) {
        view.post(new Runnable() {
            @Override
            public void run() {
                hide(view, animate);
            }
        });
    }

    static void hide(final View view, boolean animate) {
        view.animate().cancel();
        if (!animate || view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.GONE);
            return;
        }
        view.animate().alpha(0f).scaleX(0.5f).scaleY(0.5f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        }).start();
    }
}
