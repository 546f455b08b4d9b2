/*
 * A seek bar that sets an IFJCameraBase's manual focus distance in 0.1 steps, with progress as an
 * index into a list of rounded distances. setupFocusSeekBar stores the camera and builds that
 * list, and must come before refresh. refresh either disables the bar for auto mode or points it
 * at the camera's current distance, then posts a task that lines a companion image up with the
 * thumb. onProgressChanged updates the distance label and, in manual focus during preview and
 * outside refresh, sends the chosen distance to the camera.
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

public class FocusSeekBar extends BaseSeekBar implements SeekBar.OnSeekBarChangeListener {
    private TextView distanceText;
    private TextView distanceTypeText;
    /**
     * Distances in 0.1 steps, each rounded to one place; indexOf lookups only match values rounded
     * the same way.
     */
    private ArrayList<Double> distances = new ArrayList<Double>();
    private ImageView distanceImage;
    /**
     * Flag passed to refresh, read by isAutoMode.
     */
    boolean autoMode;
    /**
     * True only while refresh sets max and progress, so onProgressChanged does not write the
     * distance back to the camera.
     */
    private boolean updatingProgrammatically;

    private IFJCameraBase camera;



    public FocusSeekBar(Context context) {
        super(context);
        init();
    }

    public FocusSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FocusSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setVisibility(View.VISIBLE);
        this.setOnSeekBarChangeListener(this);
    }

    /**
     * True when the refresh flag is set, or when a camera is present without MANUAL_FOCUS support.
     */
    private boolean isAutoMode() {
        return camera != null && !camera.hasSupport(CameraSupportEnum.MANUAL_FOCUS) || autoMode;
    }

    /**
     * Top margin runs from maxPadding at progress 0 to 0 at max; with max 0 the old margin is kept
     * to avoid dividing by zero.
     */
    private void updateImagePosition() {
        if (distanceImage == null)
            distanceImage = (ImageView) ((Activity) getContext())
                    .findViewById(R.id.focus_seekbar_img_id);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) distanceImage
                .getLayoutParams();
        int maxPadding = getBottom() - getThumbOffset() - FJSysUI.DipToPixels(getContext(), 24) / 2;
        if (getMax() > 0) {
            int paddingTop = maxPadding - getProgress() * maxPadding / getMax();
            params.topMargin = paddingTop;
        }
        distanceImage.requestLayout();
    }

    final void setSeekText(int progress) {
        if (distanceText == null)
            distanceText = (TextView) ((Activity) getContext()).findViewById(R.id.focus_seekbar_text_id);

        // The type label text is set once, when it is first looked up.
        if (distanceTypeText == null) {
            distanceTypeText = (TextView) ((Activity) getContext()).findViewById(R.id.focus_seekbar_text_type_id);
            distanceTypeText.setText(R.string.distance);
        }

        // Out-of-range progress, such as -1, leaves the old text.
        if (progress < distances.size() && progress >= 0)
            distanceText.setText(String.valueOf(NumberFormatter.round(distances.get(progress), 1)));
    }

    /**
     * The distance is turned into progress only when the task runs, by the mode in force then.
     */
    public void setProgressDelayed(final double distance) {
        post(new FocusProgressTask(this, distance));
    }

    /**
     * Needs a camera from setupFocusSeekBar; the try/finally clears updatingProgrammatically even
     * if a camera call throws.
     */
    public void refresh(boolean autoMode) {
        this.autoMode = autoMode;
        updatingProgrammatically = true;
        try {
            setEnabled(true);
            if (isAutoMode()) {
                setEnabled(false);
                // Auto mode counts tenths up to the range's upper bound: upper 10.0 gives max 100,
                // with progress 0.
                setMax((int) (camera.getFocusDistanceRange().getUpper().doubleValue() / 0.1));
                setProgress(0);
            } else {
                setMax(distances.size() - 1);
                // The label first gets the distance in 0.1 units; setProgress then selects the
                // rounded distance in the list, -1 if absent, which is clamped to 0.
                setSeekText((int) (NumberFormatter.round(Double.valueOf(camera.getFocusDistance().doubleValue() / 0.1), 1)));
                setProgress(distances.indexOf(NumberFormatter.round(Double.valueOf(camera.getFocusDistance().doubleValue()), 1)));
            }

            post(new FocusLayoutTask(this));
        } finally {
            updatingProgrammatically = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No ticks here; always the base drawing.
        defaultDrawing = true;
        super.onDraw(canvas);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        setSeekText(progress);
        // Writes the distance only for a manual, non-refresh change while PREVIEW is among the
        // camera states.
        if (!updatingProgrammatically && camera != null && camera.getStates().contains(CameraStateEnum.PREVIEW) && !isAutoMode()) {
            camera.setFocusDistance(distances.get(progress).floatValue());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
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

    @Override
    public void setRotation(float rotation) {
        // The labels are looked up here as well, so rotation works before the first setSeekText.
        if (distanceText == null)
            distanceText = (TextView) ((Activity) getContext()).findViewById(R.id.focus_seekbar_text_id);
        distanceText.setRotation(rotation);

        if (distanceTypeText == null) {
            distanceTypeText = (TextView) ((Activity) getContext()).findViewById(R.id.focus_seekbar_text_type_id);
            distanceTypeText.setText(R.string.distance);
        }
        distanceTypeText.setRotation(rotation);
        invalidate();
    }


    /**
     * Steps by 0.1 from lower to upper inclusive; repeated 0.1 additions are inexact, so each
     * value is rounded before storing. Range 0..1 gives 0.0 to 1.0, eleven entries.
     */
    public void setupFocusSeekBar(IFJCameraBase camera) {
        this.camera = camera;
        distances.clear();
        for (double i = this.camera.getFocusDistanceRange().getLower(); i <= this.camera.getFocusDistanceRange().getUpper(); i += 0.1) {
            distances.add(NumberFormatter.round(i, 1));
        }
    }

    /**
     * Moves the bar to distance: its 0.1 step in auto mode, else the matching entry.
     */
    private static final class FocusProgressTask implements Runnable {
        private final FocusSeekBar bar;
        private final double distance;

        FocusProgressTask(FocusSeekBar bar, double distance) {
            this.bar = bar;
            this.distance = distance;
        }

        @Override
        public void run() {
            // Auto mode uses distance / 0.1 as the step count; manual mode looks up the rounded
            // entry.
            if (bar.isAutoMode())
                bar.setProgress((int) NumberFormatter.round(distance / 0.1, 0));
            else
                bar.setProgress(bar.distances.indexOf(NumberFormatter.round(distance, 1)));
        }
    }

    private static final class FocusLayoutTask implements Runnable {
        private final FocusSeekBar bar;

        FocusLayoutTask(FocusSeekBar bar) {
            this.bar = bar;
        }

        @Override
        public void run() {
            bar.updateImagePosition();
        }
    }
}
