/*
 * A seek bar that sets either exposure compensation or ISO on an IFJCameraBase, with progress as
 * an index into a list of allowed values. setupExposureSeekBar must run first: it stores the
 * camera and fills the compensation and ISO lists. refresh then picks the mode, sets max and
 * progress from the camera's current value, and posts a task that lines a companion image up with
 * the thumb. onProgressChanged updates the activity's labels through setSeekText and writes the
 * chosen value back to the camera only for changes outside refresh during preview; onDraw adds a
 * tick ruler on the compensation scale.
 */
package com.zennovia.camera.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennovia.common.util.NumberFormatter;
import com.zennovia.camera.R;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraSupportEnum;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;
import com.zennovia.ui.Helpers.FJSysUI;

import java.util.ArrayList;
import java.util.Collections;

public class ExposureSeekBar extends BaseSeekBar implements SeekBar.OnSeekBarChangeListener {
    public static final String TAG = ExposureSeekBar.class.getSimpleName();
    private TextView compensationText;
    private TextView compensationTypeText;
    /**
     * Every integer from the camera's compensation range, in order; the entry times
     * getCompensationStep is the value shown.
     */
    private ArrayList<Integer> compensationValues = new ArrayList<Integer>();
    /**
     * ISO stops the progress indexes into, in ascending order for both ways setupExposureSeekBar
     * fills it.
     */
    private ArrayList<Integer> isoValues = new ArrayList<Integer>();
    private ImageView compensationImage;
    /**
     * True only while refresh sets max and progress, so onProgressChanged updates the labels
     * without sending the value back to the camera.
     */
    private boolean updatingProgrammatically;
    private IFJCameraBase camera;
    /**
     * Flag passed to refresh; it forces isManualMode true and selects the tick ruler in onDraw.
     */
    private boolean isoMode;
    /**
     * Set when the camera supports MANUAL_EXPOSURE but not COMPENSATION_EXPOSURE; the compensation
     * list is then empty, so refresh disables the bar and the label shows the raw progress.
     */
    private boolean manualExposureMode;
    /**
     * Tick lengths for onDraw: large marks zero, medium whole values and small fractions;
     * tickSizeHeight sets the margin left at the far end of the ruler.
     */
    private final int thumbSizeLarge = FJSysUI.DipToPixels(getContext(), 18);
    private final int thumbSizeMedium = FJSysUI.DipToPixels(getContext(), 9);
    private final int tickSizeSmall = FJSysUI.DipToPixels(getContext(), 3);
    private final int tickSizeHeight = FJSysUI.DipToPixels(getContext(), 24);


    public ExposureSeekBar(Context context) {
        super(context);
        init();
    }

    public ExposureSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExposureSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Registering itself as listener means every progress change, including those from
     * setProgress, reaches onProgressChanged.
     */
    private void init() {
        setVisibility(View.VISIBLE);
        this.setOnSeekBarChangeListener(this);
    }

    /**
     * True for the compensation scale: when isoMode is set, or when the camera supports neither
     * MANUAL_EXPOSURE nor LEGACY_MANUAL_ISO. && binds tighter than ||, so isoMode alone is enough;
     * with no camera only isoMode counts.
     */
    private boolean isManualMode() {
        return camera != null ? !camera.hasSupport(CameraSupportEnum.MANUAL_EXPOSURE) && !camera.hasSupport(CameraSupportEnum.LEGACY_MANUAL_ISO) || isoMode : isoMode;
    }

    /**
     * Sets the image's top margin from progress, linearly from maxPadding at 0 to 0 at max.
     * Example: maxPadding 300 and progress 5 of 10 give 150. The image is found in the hosting
     * Activity once and cached, so the context must be an Activity.
     */
    private void updateImagePosition() {
        if (compensationImage == null)
            compensationImage = (ImageView) ((Activity) getContext())
                    .findViewById(R.id.compensation_seekbar_img_id);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) compensationImage
                .getLayoutParams();
        int maxPadding = getBottom() - getThumbOffset() - FJSysUI.DipToPixels(getContext(), 24) / 2;
        // A max of 0 would divide by zero, so the image then sits at maxPadding.
        int paddingTop = getMax() == 0 ? maxPadding : maxPadding - getProgress() * maxPadding / getMax();
        params.topMargin = paddingTop;
        compensationImage.requestLayout();
    }

    final void setSeekText(int progress) {
        if (compensationText == null)
            compensationText = (TextView) ((Activity) getContext()).findViewById(R.id.compensation_seekbar_text_id);
        if (compensationTypeText == null)
            compensationTypeText = (TextView) ((Activity) getContext()).findViewById(R.id.compensation_seekbar_text_type_id);
        if (isManualMode()) {
            compensationTypeText.setText(R.string.exposure);
            if (!manualExposureMode) {
                // The shown value is the list entry times the step, then rounded by
                // NumberFormatter; an entry of -3 with step 0.5 gives -1.5.
                compensationText.setText(String.valueOf(NumberFormatter.round(compensationValues.get(progress) * camera.getCompensationStep(), 1)));
            } else
                compensationText.setText(String.valueOf(progress));
        } else {
            compensationTypeText.setText(R.string.iso);
            // A progress outside the list, such as -1, leaves the old ISO text in place.
            if (progress < isoValues.size() && progress >= 0)
                compensationText.setText(String.valueOf(isoValues.get(progress)));
        }
    }

    /**
     * The progress is set later on the UI thread; updatingProgrammatically is false then, so
     * during preview the value also goes to the camera.
     */
    public void setProgressDelayed(final int progress) {
        post(new ExposureProgressTask(this, progress));
    }

    /**
     * Needs a camera from setupExposureSeekBar. The try/finally clears updatingProgrammatically
     * even if a camera call throws.
     */
    public void refresh(boolean isoMode) {
        this.isoMode = isoMode;
        updatingProgrammatically = true;
        try {
            setEnabled(true);
            if (isManualMode()) {
                if (!manualExposureMode) {
                    // One step per list entry; indexOf gives -1 for a value not in the list, which
                    // setProgress clamps to 0.
                    setMax(compensationValues.size() - 1);
                    setProgress(compensationValues.indexOf(camera.getCompensation()));
                } else {
                    // With no compensation list the bar only displays: disabled, max the ISO upper
                    // bound, progress 0.
                    setEnabled(false);
                    setMax(camera.getExposureIsoRange().getUpper());
                    setProgress(0);
                }
            } else {
                setMax(isoValues.size() - 1);
                setProgress(isoValues.indexOf(camera.getExposureIso()));
            }
            // Posted so the image moves after the new max and progress take effect.
            post(new ExposureLayoutTask(this));

        } finally {
            updatingProgrammatically = false;
        }
    }

    /**
     * In the compensation ruler case (isoMode set, manualExposureMode clear) defaultDrawing is
     * cleared before the base draws, and one tick per list index is added, plus scaled in-between
     * ticks; the other modes keep the base drawing only.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!isoMode || manualExposureMode) {
            defaultDrawing = true;
            super.onDraw(canvas);
            return;
        }
        defaultDrawing = false;
        super.onDraw(canvas);
        int max = getMax();
        if (max == 0)
            return;

        int scale = 1;
        // Short scales are stretched to up to 24 tick positions, with the in-between positions drawn as
        // small ticks. Example: max 12 gives scale 2, so i = 1 is value 0.5. 24 / max is integer
        // division, so max * scale can fall short of 24.
        if (max < 24) {
            scale = 24 / getMax();
            max = max * scale;
        }
        // startPoint is the tick for value 0, taken along the height; ticks step back by spacer,
        // so the last one lands tickSizeHeight / 2 from the far end.
        float startPoint = getHeight() - getThumbOffset();
        float verticalCenter = getWidth() / 2;
        float largeTick = thumbSizeLarge;
        float mediumTick = thumbSizeMedium;
        float smallTick = tickSizeSmall;
        float spacer = (startPoint - tickSizeHeight / 2) / max;
        tickPaint.setAlpha(255);
        for (int i = 0; i <= max; ++i) {
            double value = (double) i / scale;
            double remainder = value % 1;
            if (remainder != 0) {
                //Draw small ticks
                canvas.drawLine(
                        startPoint - i * spacer, verticalCenter - smallTick / 2,
                        startPoint - i * spacer, verticalCenter + smallTick / 2, tickPaint);
                continue;
            }
            // Clamp for the stretched scale, so that value is always a valid index into the list.
            if (value >= compensationValues.size())
                value = compensationValues.size() - 1;
            // text is the rounded value for this index, which picks the tick size below.
            double text = NumberFormatter.round(compensationValues.get((int) value) * camera.getCompensationStep(), 1);

            // Zero gets the large tick, other whole values medium and fractions small.
            if (text == 0) {
                //Draw large tick
                canvas.drawLine(
                        startPoint - i * spacer, verticalCenter - largeTick / 2,
                        startPoint - i * spacer, verticalCenter + largeTick / 2, tickPaint);

            } else {
                if (text % 1 == 0) {
                    //Draw medium size tick
                    canvas.drawLine(
                            startPoint - i * spacer, verticalCenter - mediumTick / 2,
                            startPoint - i * spacer, verticalCenter + mediumTick / 2, tickPaint);
                } else {
                    //Draw small ticks
                    canvas.drawLine(
                            startPoint - i * spacer, verticalCenter - smallTick / 2,
                            startPoint - i * spacer, verticalCenter + smallTick / 2, tickPaint);
                }
            }
        }
    }

    /**
     * The label always follows progress. The camera is written only outside refresh, with a camera
     * set and PREVIEW among its states; with manualExposureMode nothing is written.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        setSeekText(progress);

        if (!updatingProgrammatically && camera != null && camera.getStates().contains(CameraStateEnum.PREVIEW))
            if (isManualMode()) {
                if (!manualExposureMode)
                    camera.setCompensation(compensationValues.get(progress));
            } else
                camera.setExposureIso(isoValues.get(progress));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Size and visibility changes both move the track, so the image is realigned after each.
        super.onSizeChanged(w, h, oldw, oldh);
        updateImagePosition();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            updateImagePosition();
        }
    }

    /**
     * Only the two labels turn, and only once setSeekText has looked them up; the bar itself is
     * just redrawn.
     */
    @Override
    public void setRotation(float rotation) {
        if (compensationText != null)
            compensationText.setRotation(rotation);
        if (compensationTypeText != null)
            compensationTypeText.setRotation(rotation);
        invalidate();
    }

    /**
     * Resets both lists and the flag from the camera's support. Compensation range -6..6 gives 13
     * entries. With MANUAL_EXPOSURE the ISO list holds the fixed stops inside the range, plus the
     * lower bound when below 100 and the upper bound when above the last stop.
     */
    public void setupExposureSeekBar(IFJCameraBase camera) {
        this.camera = camera;
        compensationValues.clear();
        isoValues.clear();
        manualExposureMode = false;
        if (camera.hasSupport(CameraSupportEnum.COMPENSATION_EXPOSURE)) {
            for (int i = this.camera.getCompensationRange().getLower(); i <= this.camera.getCompensationRange().getUpper(); ++i) {
                compensationValues.add(i);
            }
        } else if (camera.hasSupport(CameraSupportEnum.MANUAL_EXPOSURE))
            manualExposureMode = true;
        isoValues = new ArrayList<>();
        if (camera.hasSupport(CameraSupportEnum.MANUAL_EXPOSURE)) {
            if (this.camera.getExposureIsoRange().getLower() < 100)
                isoValues.add(this.camera.getExposureIsoRange().getLower());
            if (this.camera.getExposureIsoRange().contains(100))
                isoValues.add(100);
            if (this.camera.getExposureIsoRange().contains(200))
                isoValues.add(200);
            if (this.camera.getExposureIsoRange().contains(300))
                isoValues.add(300);
            if (this.camera.getExposureIsoRange().contains(400))
                isoValues.add(400);
            if (this.camera.getExposureIsoRange().contains(500))
                isoValues.add(500);
            if (this.camera.getExposureIsoRange().contains(600))
                isoValues.add(600);
            if (this.camera.getExposureIsoRange().contains(800))
                isoValues.add(800);
            if (this.camera.getExposureIsoRange().contains(1000))
                isoValues.add(1000);
            if (this.camera.getExposureIsoRange().contains(1200))
                isoValues.add(1200);
            if (this.camera.getExposureIsoRange().contains(1600))
                isoValues.add(1600);
            if (this.camera.getExposureIsoRange().contains(2000))
                isoValues.add(2000);
            if (this.camera.getExposureIsoRange().contains(2400))
                isoValues.add(2400);
            if (this.camera.getExposureIsoRange().contains(3200))
                isoValues.add(3200);
            if (this.camera.getExposureIsoRange().contains(4000))
                isoValues.add(4000);
            if (this.camera.getExposureIsoRange().contains(4800))
                isoValues.add(4800);
            if (this.camera.getExposureIsoRange().contains(6400))
                isoValues.add(6400);
            if (this.camera.getExposureIsoRange().contains(8000))
                isoValues.add(8000);
            if (this.camera.getExposureIsoRange().contains(9600))
                isoValues.add(9600);
            if (this.camera.getExposureIsoRange().contains(10000))
                isoValues.add(10000);
            // Example: range 50..12800 gives 50, 100, 200 and so on up to 10000, then 12800
            // appended.
            if (isoValues.get(isoValues.size() - 1) < camera.getExposureIsoRange().getUpper())
                isoValues.add(camera.getExposureIsoRange().getUpper());

        } else if (camera.hasSupport(CameraSupportEnum.LEGACY_MANUAL_ISO)) {
            // Legacy cameras list their ISO values as strings; parseInt throws on any that is not
            // a plain integer, and sorting keeps the list ascending.
            for (String isoValue : camera.getIsoValues())
                isoValues.add(Integer.parseInt(isoValue));
            Collections.sort(isoValues);
        }
    }

    /**
     * Carries the bar and target progress to the posted run.
     */
    private static final class ExposureProgressTask implements Runnable {
        private final ExposureSeekBar bar;
        private final int progress;

        ExposureProgressTask(ExposureSeekBar bar, int progress) {
            this.bar = bar;
            this.progress = progress;
        }

        @Override
        public void run() {
            bar.setProgress(progress);
        }
    }

    private static final class ExposureLayoutTask implements Runnable {
        private final ExposureSeekBar bar;

        ExposureLayoutTask(ExposureSeekBar bar) {
            this.bar = bar;
        }

        @Override
        public void run() {
            bar.updateImagePosition();
        }
    }
}
