/*
 * A seek bar that picks a manual exposure time from a fixed ladder of speeds, 1/1 s to 1/8000 s,
 * keeping only those inside the camera's exposure range. setupShutterSeekBar must run first: it
 * stores the camera controller and builds shutterSpeeds in nanoseconds, so a progress value is an
 * index into that list. onProgressChanged writes the speed label and, for changes not made by code
 * and only while the camera is in PREVIEW, sends the exposure to the camera. updateFromCamera
 * syncs range and position from the camera and disables the bar under auto exposure. Posted
 * runnables move the indicator image and set the label; both are looked up by id in the hosting
 * Activity.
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

import com.zennovia.camera.R;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraStateEnum;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;
import com.zennovia.ui.Helpers.FJSysUI;

import java.util.ArrayList;

public class ShutterSeekBar extends BaseSeekBar implements SeekBar.OnSeekBarChangeListener
{
    public static final String TAG = ShutterSeekBar.class.getSimpleName();
    private float rotationAngle = 90f;
    /**
     * Built with ascending denominators, so index 0 is the longest exposure and higher progress
     * means a shorter exposure.
     */
    private ArrayList<Long> shutterSpeeds = new ArrayList<Long>();
    /**
     * Set while updateFromCamera changes max and progress, so the onProgressChanged calls this
     * causes do not send the camera's own value back to it.
     */
    private boolean updatingFromCode;
    private IFJCameraBase cameraController;

    private ImageView indicatorImage;
    TextView shutterValueText;
    TextView shutterTypeText;

    public ShutterSeekBar(Context context)
    {
        super(context);
        initListener();
    }

    public ShutterSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initListener();
    }

    public ShutterSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initListener();
    }

    private boolean isShutterSupported(int speed)
    {
        // Integer division: speed 3000 gives 333333 ns. The range test is inclusive at both ends,
        // and cameraController must already be set.
        long shutterNs = 1000000000 / speed;
        return cameraController.getExposureTimeRange().getLower() <= shutterNs && cameraController.getExposureTimeRange().getUpper() >= shutterNs;
    }

    private int toDenominator(long shutterNs)
    {
        // Truncates back to a denominator: 333333 ns gives 3000 and 33333333 ns gives 30;
        // shutterNs must not be 0.
        return (int) (1000000000 / shutterNs);
    }

    private long toNanos(int denominator)
    {
        return 1000000000 / denominator;
    }

    private void initListener()
    {
        setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        updateIndicatorPosition();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE)
        {
            updateIndicatorPosition();
        }
    }

    private void updateIndicatorPosition()
    {
        if (indicatorImage == null)
            indicatorImage = (ImageView) ((Activity) getContext()).findViewById(R.id.shutter_seekbar_img_id);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) indicatorImage.getLayoutParams();
        // Travel length: the bar's bottom, less the thumb offset and half of 24 dp.
        int height = getBottom() - getThumbOffset() - FJSysUI.DipToPixels(getContext(), 24) / 2;
        // Progress 0 puts the indicator at the bottom and max puts it at the top: height 600, max
        // 20 and progress 5 give 600 - 5 * 600 / 20 = 450.
        layoutParams.topMargin = height - getProgress() * height / getMax();
        indicatorImage.requestLayout();
    }

    private void setSeekText(int progress)
    {
        if (shutterValueText == null)
            shutterValueText = (TextView) ((Activity) getContext()).findViewById(R.id.shutter_seekbar_text_id);
        if (shutterTypeText == null)
            shutterTypeText = (TextView) ((Activity) getContext()).findViewById(R.id.shutter_seekbar_text_type_id);

        shutterTypeText.setText(R.string.shutter);
        // Out-of-range progress, such as the -1 used by ShutterUpdateRunnable, only sets the type
        // label and keeps the current value text.
        if (progress < shutterSpeeds.size() && progress >= 0)
            shutterValueText.setText(String.format("1/%s", String.valueOf(toDenominator(shutterSpeeds.get(progress)))));
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        // Sets the inherited drawn flag before the normal bar drawing.
        drawn = true;
        super.onDraw(canvas);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        setSeekText(progress);
        // Both user and code changes update the label, but only changes not made by code, and only
        // in PREVIEW, reach the camera.
        if (!updatingFromCode && cameraController != null && cameraController.getStates().contains(CameraStateEnum.PREVIEW))
            cameraController.setExposureTime(shutterSpeeds.get(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void setRotation(float rotationAngle)
    {
        // super.setRotation is not called, so the bar itself keeps its angle; only the two labels
        // turn, and only if they have already been looked up.
        this.rotationAngle = rotationAngle;
        if (shutterValueText != null)
            shutterValueText.setRotation(rotationAngle);
        if (shutterTypeText != null)
            shutterTypeText.setRotation(rotationAngle);
        invalidate();
    }

    public void setupShutterSeekBar(IFJCameraBase cameraController)
    {
        this.cameraController = cameraController;
        // Rebuilt on each call; the controller is stored first because isShutterSupported reads
        // its exposure range.
        shutterSpeeds.clear();
        if (isShutterSupported(1))
            shutterSpeeds.add(toNanos(1));
        if (isShutterSupported(2))
            shutterSpeeds.add(toNanos(2));
        if (isShutterSupported(4))
            shutterSpeeds.add(toNanos(4));
        if (isShutterSupported(5))
            shutterSpeeds.add(toNanos(5));
        if (isShutterSupported(8))
            shutterSpeeds.add(toNanos(8));
        if (isShutterSupported(10))
            shutterSpeeds.add(toNanos(10));
        if (isShutterSupported(15))
            shutterSpeeds.add(toNanos(15));
        if (isShutterSupported(20))
            shutterSpeeds.add(toNanos(20));
        if (isShutterSupported(30))
            shutterSpeeds.add(toNanos(30));
        if (isShutterSupported(40))
            shutterSpeeds.add(toNanos(40));
        if (isShutterSupported(60))
            shutterSpeeds.add(toNanos(60));
        if (isShutterSupported(80))
            shutterSpeeds.add(toNanos(80));
        if (isShutterSupported(125))
            shutterSpeeds.add(toNanos(125));
        if (isShutterSupported(160))
            shutterSpeeds.add(toNanos(160));
        if (isShutterSupported(250))
            shutterSpeeds.add(toNanos(250));
        if (isShutterSupported(320))
            shutterSpeeds.add(toNanos(320));
        if (isShutterSupported(500))
            shutterSpeeds.add(toNanos(500));
        if (isShutterSupported(640))
            shutterSpeeds.add(toNanos(640));
        if (isShutterSupported(1000))
            shutterSpeeds.add(toNanos(1000));
        if (isShutterSupported(1250))
            shutterSpeeds.add(toNanos(1250));
        if (isShutterSupported(2000))
            shutterSpeeds.add(toNanos(2000));
        if (isShutterSupported(2500))
            shutterSpeeds.add(toNanos(2500));
        if (isShutterSupported(3000))
            shutterSpeeds.add(toNanos(3000));
        if (isShutterSupported(4000))
            shutterSpeeds.add(toNanos(4000));
        if (isShutterSupported(5000))
            shutterSpeeds.add(toNanos(5000));
        if (isShutterSupported(6000))
            shutterSpeeds.add(toNanos(6000));
        if (isShutterSupported(8000))
            shutterSpeeds.add(toNanos(8000));
    }

    public void updateFromCamera()
    {
        updatingFromCode = true;
        try
        {
            setEnabled(true);
            if (!cameraController.getAutoExposure())
            {
                // One step per listed speed; indexOf returns -1 for an exposure not in the list,
                // which ProgressBar clamps to 0.
                setMax(shutterSpeeds.size() - 1);
                setProgress(shutterSpeeds.indexOf(cameraController.getExposureTime()));
            } else
            {
                setEnabled(false);
                // Under auto exposure the bar is disabled and parked at the bottom of a
                // placeholder range of 10.
                setMax(10);
                setProgress(0);
            }
            // Runs after the pending layout pass, so the indicator uses the updated progress and
            // size.
            post(new RefreshRunnable(this));
        } finally
        {
            // Reset in finally, so a failing camera call cannot leave later user changes ignored.
            updatingFromCode = false;
        }
    }

    public void updateShutterSpeed(long value)
    {
        // Posted so the label changes on the UI thread, whatever thread reports the value.
        post(new ShutterUpdateRunnable(this, value));
    }

    public void refreshShutter()
    {
        updateFromCamera();
    }

    /**
     * The shutter speed, in ns, that auto exposure chose.
     */
    public void refreshShutterText(long value)
    {
        updateShutterSpeed(value);
    }

    private static final class RefreshRunnable implements Runnable
    {
        private final ShutterSeekBar bar;

        RefreshRunnable(ShutterSeekBar bar)
        {
            this.bar = bar;
        }

        @Override
        public void run()
        {
            bar.updateIndicatorPosition();
        }
    }

    /**
     * Writes the speed into the label; 0 (no reading yet) leaves it.
     */
    private static final class ShutterUpdateRunnable implements Runnable
    {
        private final ShutterSeekBar bar;
        private final long value;

        ShutterUpdateRunnable(ShutterSeekBar bar, long value)
        {
            this.bar = bar;
            this.value = value;
        }

        @Override
        public void run()
        {
            // -1 refreshes only the type label; the value text is then set from the camera's
            // reading.
            bar.setSeekText(-1);
            if (value > 0)
                bar.shutterValueText.setText(String.format("1/%s", String.valueOf(bar.toDenominator(value))));
        }
    }
}
