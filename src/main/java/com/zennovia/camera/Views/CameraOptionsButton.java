package com.zennovia.camera.Views;

import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

import com.zennovia.ui.Interfaces.FJView;

/**
 * The button that opens the options panel. Showing and hiding are posted to the UI thread and,
 * when animated, use the FAB's own animation.
 */
public class CameraOptionsButton extends FloatingActionButton implements FJView {

    public CameraOptionsButton(Context context) {
        super(context);
    }

    public CameraOptionsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraOptionsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Placed by its layout; the bounds are not used.
     */
    @Override
    public void setPosition(Rect size, int gravity) {
    }

    @Override
    public void show(final boolean animate) {
        post(new Runnable() {
            @Override
            public void run() {
                if (animate)
                    show();
                else
                    setVisibility(VISIBLE);
            }
        });
    }

    @Override
    public void hide(final boolean animate) {
        post(new Runnable() {
            @Override
            public void run() {
                if (animate)
                    hide();
                else
                    setVisibility(GONE);
            }
        });
    }
}
