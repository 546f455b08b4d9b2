package com.zennovia.camera.Views;

import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

import com.zennovia.ui.Interfaces.FJView;

/**
 * Floating action button driven as an FJView; showing is always posted to the UI thread.
 */
public class MainMenuButton extends FloatingActionButton implements FJView {
    public static final String TAG = MainMenuButton.class.getSimpleName();

    public MainMenuButton(Context context) {
        super(context);

    }

    public MainMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainMenuButton(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);

    }

    public void showControl(boolean visible) {
        post(new MainMenuButtonShowTask(this, visible));
    }

    public void hideControl(boolean enabled) {
        // When enabled is true, the animated hide() runs at once on the calling thread instead of
        // through the posted hide task.
        if (enabled) {
            hide();
        } else {
            post(new MainMenuButtonHideTask(this));
        }
    }

    public void enableControl() {
        setEnabled(true);
        animate().alpha(1f);
    }

    public void disableControl() {
        // A disabled button stays visible at half opacity, and enableControl animates it back to
        // full.
        setEnabled(false);
        animate().alpha(0.5f);
    }

    /**
     * Placed by its layout; the bounds are not used.
     */
    @Override
    public void setPosition(Rect size, int gravity) {
    }

    @Override
    public void show(boolean animate) {
        showControl(animate);
    }

    @Override
    public void hide(boolean animate) {
        hideControl(animate);
    }

    /**
     * Shows the button, with the FAB's own animation when animate is set.
     */
    private static final class MainMenuButtonShowTask implements Runnable {
        private final MainMenuButton button;
        private final boolean animate;

        MainMenuButtonShowTask(MainMenuButton button, boolean animate) {
            this.button = button;
            this.animate = animate;
        }

        @Override
        public void run() {
            if (animate)
                button.show();
            else
                button.setVisibility(VISIBLE);
        }
    }

    private static final class MainMenuButtonHideTask implements Runnable {
        private final MainMenuButton button;

        MainMenuButtonHideTask(MainMenuButton button) {
            this.button = button;
        }

        @Override
        public void run() {
            button.setVisibility(GONE);
        }
    }
}
