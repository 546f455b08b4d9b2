package com.zennovia.ui.Helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * Screen helpers of the camera UI: screen sizes, view rotation for a device orientation, dip and
 * sp conversion, and the circular reveal that opens and closes panels.
 */
public final class FJSysUI {

    private FJSysUI() {
    }

    /**
     * The area the app may draw in, without the navigation keys.
     */
    public static Size GetScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return new Size(size.x, size.y);
    }

    /**
     * The whole display, navigation keys included.
     */
    public static Size GetScreenRealSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return new Size(size.x, size.y);
    }

    /**
     * The view rotation that keeps a control upright when the device turns to orientation
     * (degrees the device is turned counter-clockwise from portrait; 90 is the landscape the
     * camera screen is fixed to, where controls stand at rotation 0). Of the equal angles, the one
     * nearest to from is returned, so an animation from from takes the short way: from 0 to
     * orientation 270 gives 180, from -90 gives -180.
     */
    public static int GetRotationDegrees(int from, int orientation) {
        int delta = ((orientation - 90 - from) % 360 + 360) % 360;
        if (delta > 180 || (delta == 180 && from > 0))
            delta -= 360;
        return from + delta;
    }

    public static int DipToPixels(Context context, int dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()));
    }

    public static float SpToPixels(Context context, int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Makes view VISIBLE with a circle growing from (cx, cy), in the view's coordinates, over ms
     * milliseconds; end, if not null, runs when it is open. Runs on the view's UI thread.
     */
    public static void ShowRevealView(final int cx, final int cy, final View view, final Runnable end, final int ms) {
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                reveal(view, cx, cy, true, end, ms);
            }
        });
    }

    /**
     * Closes view with a circle shrinking to (cx, cy); the view ends GONE, then end runs.
     */
    public static void HideRevealView(final int cx, final int cy, final View view, final Runnable end, final int ms) {
        view.post(new Runnable() {
            @Override
            public void run() {
                reveal(view, cx, cy, false, end, ms);
            }
        });
    }

    private static void reveal(final View view, int cx, int cy, final boolean show, final Runnable end, int ms) {
        // A detached view cannot run the reveal, so it takes its end state at once.
        if (!view.isAttachedToWindow()) {
            if (!show)
                view.setVisibility(View.GONE);
            if (end != null)
                end.run();
            return;
        }
        float radius = (float) Math.hypot(Math.max(cx, view.getWidth() - cx), Math.max(cy, view.getHeight() - cy));
        Animator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy,
                show ? 0 : radius, show ? radius : 0);
        animator.setDuration(ms);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show)
                    view.setVisibility(View.GONE);
                if (end != null)
                    end.run();
            }
        });
        animator.start();
    }
}
