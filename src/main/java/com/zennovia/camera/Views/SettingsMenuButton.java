/*
 * Adds a menu button whose showMenu and hideMenu defer their work by posting a task to the view's
 * queue. Each task, when it runs, sets the expanded flag and passes the button to
 * ShowHideAnimation, so the flag lags behind the call that queued it.
 */
package com.zennovia.camera.Views;

import android.content.Context;
import android.util.AttributeSet;

public class SettingsMenuButton extends MainMenuButton {
    /**
     * Set only inside the posted tasks, so it keeps its old value until the queued task runs.
     */
    boolean expanded;

    public SettingsMenuButton(Context context) {
        super(context);
    }

    public SettingsMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void showMenu() {
        this.post(new ShowMenuTask(this));
    }

    public void hideMenu() {
        // Stops any running property animation on this view before the hide task is queued.
        this.animate().cancel();
        this.post(new HideMenuTask(this));
    }

    /**
     * Static, so it holds the button through its own field rather than through an implicit outer
     * reference.
     */
    private static final class ShowMenuTask implements Runnable {
        private final SettingsMenuButton button;

        ShowMenuTask(SettingsMenuButton button) {
            this.button = button;
        }

        @Override
        public void run() {
            button.expanded = true;
            ShowHideAnimation.show(button, true);
        }
    }

    private static final class HideMenuTask implements Runnable {
        private final SettingsMenuButton button;

        HideMenuTask(SettingsMenuButton button) {
            this.button = button;
        }

        @Override
        public void run() {
            button.expanded = false;
            ShowHideAnimation.hide(button, true);
        }
    }
}
