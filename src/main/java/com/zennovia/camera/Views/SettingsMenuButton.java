package com.zennovia.camera.Views;

import android.content.Context;
import android.util.AttributeSet;

public class SettingsMenuButton extends MainMenuButton {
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

    @Override
    public void showMenu() {
        // Posted, so the task runs later from the view's message queue rather than inside this
        // call.
        this.post(new ShowMenuTask(this));
    }

    @Override
    public void hideMenu() {
        // Stops any running view animation before the hide task is queued, so the two cannot
        // overlap.
        this.animate().cancel();
        this.post(new HideMenuTask(this));
    }
}
