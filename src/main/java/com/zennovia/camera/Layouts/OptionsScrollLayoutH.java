/*
 * Scrolling horizontal container for an options row that starts hidden in each of its
 * constructors. Any LinearLayout child is forced to a horizontal, right-to-left row, so its first
 * item sits at the right end. Whenever it becomes visible it scrolls fully right after a short
 * delay. The lifecycle methods are empty hooks.
 */
package com.zennovia.camera.Layouts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class OptionsScrollLayoutH extends HorizontalScrollView {

    public OptionsScrollLayoutH(Context context) {
        super(context);
        hide();
    }

    public OptionsScrollLayoutH(Context context, AttributeSet attrs) {
        super(context, attrs);
        hide();
    }

    public OptionsScrollLayoutH(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hide();
    }

    public void onCreate(Bundle savedInstanceState) {

    }

    public void onPause() {

    }

    public void onResume() {

    }

    public void onDestroy(Bundle savedInstanceState) {

    }

    private void hide() {
        setVisibility(GONE);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof LinearLayout) {
            // With right-to-left direction the first child of the row is placed at the right end.
            ViewCompat.setLayoutDirection(child, ViewCompat.LAYOUT_DIRECTION_RTL);
            ((LinearLayout) child).setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Also fires when an ancestor's visibility changes; posted with a 200 ms delay, so the
        // scroll runs on a later pass of the main loop.
        if (visibility == VISIBLE) {
            postDelayed(new Runnable() {
                public void run() {
                    fullScroll(View.FOCUS_RIGHT);
                }
            }, 200L);
        }
    }
}
