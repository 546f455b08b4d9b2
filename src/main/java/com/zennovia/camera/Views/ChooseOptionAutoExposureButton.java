package com.zennovia.camera.Views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The auto/manual exposure switch of the exposure panel: true is auto exposure.
 */
public class ChooseOptionAutoExposureButton extends ChooseOptionButton<Boolean> {

    public ChooseOptionAutoExposureButton(Context context) {
        super(context);
    }

    public ChooseOptionAutoExposureButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChooseOptionAutoExposureButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
