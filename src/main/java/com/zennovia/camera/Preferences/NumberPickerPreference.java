/*
 * Lets the user pick a whole number of seconds from 1 to 60 with a NumberPicker in a dialog. The
 * chosen number is persisted as an int and shown as a summary with a singular or plural unit.
 */
package com.zennovia.camera.Preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.zennovia.camera.R;

import java.util.Locale;

public class NumberPickerPreference extends DialogPreference {

    private NumberPicker picker;
    /**
     * Current seconds value, kept equal to the persisted int by setValue.
     */
    private int value;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    @Override
    protected View onCreateDialogView() {
        int width = FrameLayout.LayoutParams.WRAP_CONTENT;
        int height = FrameLayout.LayoutParams.WRAP_CONTENT;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;

        this.picker = new NumberPicker(this.getContext());
        this.picker.setLayoutParams(params);

        FrameLayout layout = new FrameLayout(this.getContext());
        layout.addView(picker);

        return layout;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        picker.setMinValue(1);
        // With wrapping on, scrolling past 60 returns to 1.
        picker.setMaxValue(60);
        picker.setWrapSelectorWheel(true);
        picker.setValue(this.getValue());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            picker.clearFocus();
            int newValue = picker.getValue();

            // When the listener returns false, the stored value stays unchanged.
            if (callChangeListener(newValue))
                this.setValue(newValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        // Default is 1 second when the attribute gives no value.
        return a.getInt(index, 1);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A restore reads the persisted int, falling back to 1 if nothing is stored.
        setValue(restoreValue ? this.getPersistedInt(1) : ((Integer) defaultValue).intValue());
    }

    /**
     * Each call persists the value and refreshes the summary.
     */
    public void setValue(int value) {
        this.value = value;
        persistInt(this.value);
        this.setSummary(getSummaryText());
    }

    public int getValue() {

        return this.value;
    }

    private String getSummaryText() {
        // Only exactly 1 takes the singular unit; every other number takes the plural.
        return String.format(Locale.getDefault(), "%d %s", this.value, this.value == 1 ? this.getContext().getResources().getString(R.string.second)
                : this.getContext().getResources().getString(R.string.seconds));
    }

    private void init() {

    }
}
