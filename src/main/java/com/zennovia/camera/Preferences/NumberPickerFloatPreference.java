/*
 * Lets the user pick a duration from 0.1 to 60.0 seconds in tenth-of-a-second steps with a
 * NumberPicker in a dialog. The picker works on indexes 1 to 600 that map into precomputed tables
 * of floats and labels, so index i means i / 10 seconds. On OK the index is turned back into a
 * float, which is persisted and shown as a summary with a singular or plural unit.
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

import com.zennovia.common.util.FloatUtils;
import com.zennovia.camera.R;

import java.util.Locale;

public class NumberPickerFloatPreference extends DialogPreference {

    private NumberPicker picker;

    /**
     * Picker labels; floatValues holds the matching numbers, and picker index i maps to slot i - 1
     * in both.
     */
    private String[] values;
    private float[] floatValues;
    private float currentValue;

    public NumberPickerFloatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initValues();
    }

    public NumberPickerFloatPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.initValues();
    }

    private void initValues() {
        // 600 steps of 0.1 cover 0.1 to 60.0 seconds.
        final int COUNT = 60 * 10;
        this.values = new String[COUNT];
        this.floatValues = new float[COUNT];

        for (int i = 1; i <= COUNT; i++) {
            // Whole seconds show no decimal, e.g. i = 20 gives "2" and i = 15 gives "1.5".
            String format = ((i % 10) == 0) ? "%.0f" : "%.1f";
            floatValues[i - 1] = (float) i / 10;
            this.values[i - 1] = String.format(Locale.getDefault(), format, floatValues[i - 1]);
        }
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
        picker.setMaxValue(60 * 10);
        picker.setWrapSelectorWheel(true);
        // The picker gets the index of the current value; the 600 labels match the 1 to 600 range.
        picker.setValue(this.getIndexOfValue());
        picker.setDisplayedValues(values);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            picker.clearFocus();
            int newValue = picker.getValue();

            // The change listener receives the picker index, not the seconds value.
            if (callChangeListener(newValue))
                this.setValueAtIndex(newValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        // Default is 1.0 second when the attribute gives no value.
        return a.getFloat(index, 1.0f);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? this.getPersistedFloat(1.0f) : ((Float) defaultValue).floatValue());
    }

    public void setValue(float value) {
        this.currentValue = value;
        persistFloat(this.currentValue);
        this.setSummary(getSummaryText());
    }

    private void setValueAtIndex(int index) {
        // Picker index 15 maps to floatValues[14], which is 1.5 seconds.
        this.setValue(this.floatValues[index - 1]);
    }

    /**
     * Returns 1, meaning 0.1 seconds, when no table value matches, e.g. for a persisted 75.0.
     */
    private int getIndexOfValue() {
        for (int i = 1; i <= 60 * 10; i++)
            if (FloatUtils.isEqual(currentValue, this.floatValues[i - 1]))
                return i;

        return 1;
    }

    private String getSummaryText() {
        // E.g. 2.0 gives "2" with the plural unit, 1.0 gives "1" with the singular, and 1.5 gives
        // "1.5" with the plural.
        String format = this.currentValue % 1 == 0 ? "%.0f %s" : "%.1f %s";
        return String.format(Locale.getDefault(), format, currentValue,
                FloatUtils.isClose(currentValue, 1.0f)
                        ?
                        this.getContext().getResources().getString(R.string.second)
                        : this.getContext().getResources().getString(R.string.seconds));
    }
}
