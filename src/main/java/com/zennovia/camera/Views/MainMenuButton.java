package com.zennovia.camera.Views;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

import com.zennovia.base.listeners.CameraInfoListener;

/**
 * Floating action button driven by CameraInfoListener; showing is always posted to the UI thread.
 */
public class MainMenuButton extends FloatingActionButton implements CameraInfoListener {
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

    @Override
    public void showControl(boolean visible) {
        post(new MainMenuButtonShowTask(this, visible));
    }

    @Override
    public void hideControl(boolean enabled) {
        // When enabled is true, b() runs at once on the calling thread instead of through the
        // posted hide task.
        if (enabled) {
            b();
        } else {
            post(new MainMenuButtonHideTask(this));
        }
    }

    @Override
    public void enableControl() {
        setEnabled(true);
        animate().alpha(1f);
    }

    @Override
    public void disableControl() {
        // A disabled button stays visible at half opacity, and enableControl animates it back to
        // full.
        setEnabled(false);
        animate().alpha(0.5f);
    }
}
