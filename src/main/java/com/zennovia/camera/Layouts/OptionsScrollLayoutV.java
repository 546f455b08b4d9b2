/*
 * Vertical counterpart of the horizontal options container: it starts hidden in each of its
 * constructors, and any LinearLayout child is forced to a vertical, left-to-right column. Unlike
 * the horizontal version it does not scroll when shown. The lifecycle methods are empty hooks.
 */
package com.zennovia.camera.Layouts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class OptionsScrollLayoutV extends ScrollView {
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
        // Left-to-right direction here sets how the column's items are placed along their
        // horizontal axis.
        if (child instanceof LinearLayout) {
            ViewCompat.setLayoutDirection(child, ViewCompat.LAYOUT_DIRECTION_LTR);
            ((LinearLayout) child).setOrientation(LinearLayout.VERTICAL);
        }
    }
}
