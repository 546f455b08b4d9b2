package com.zennovia.camera.Layouts;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.h.t;

import com.zennovia.camera.lifecycle.LifecycleCallbacks;

/**
 * Starts hidden, and a LinearLayout child is forced to vertical orientation. Unlike the horizontal
 * variant, it never scrolls to the end on becoming visible.
 */
public class OptionsScrollLayoutV extends ScrollView implements LifecycleCallbacks.LifecycleListener {
    public OptionsScrollLayoutV(Context context) {
        super(context);
        hide();
    }

    public OptionsScrollLayoutV(Context context, AttributeSet attrs) {
        super(context, attrs);
        hide();
    }

    public OptionsScrollLayoutV(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hide();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy(Bundle savedInstanceState) {

    }

    private void hide() {
        setVisibility(GONE);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof LinearLayout) {
            t.d(child, 0);
            ((LinearLayout) child).setOrientation(LinearLayout.VERTICAL);
        }
    }
}
