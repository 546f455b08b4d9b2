/*
 * Draws the recording overlay: a red dot and the elapsed time as mm:ss. When the current camera is
 * a video camera in time-lapse mode, it also draws a frame counter and a fixed "30 FPS" label.
 * Video events arrive on an event-bus background thread and only write volatile fields and call
 * postInvalidate; visibility and animation changes are posted to the UI thread. While recording is
 * paused, a task on the shared Timer toggles the dot every 500 ms so it blinks. The Timer exists
 * only between onCreate and onDestroy, so pause events need onCreate to have run.
 */
package com.zennovia.camera.Views.ViewFinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.zennovia.camera.App;
import com.zennovia.camera.callbacks.LifecycleCallbacks;
import com.zennovia.core.camera.common.CameraTypes.CameraType;
import com.zennovia.core.camera.controllers.CameraController;
import com.zennovia.core.camera.controllers.VideoCamera;
import com.zennovia.events.VideoEvent;
import com.zennovia.utils.ui.ViewUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordingTimer extends View implements LifecycleCallbacks.LifecycleListener {
    private Paint dotPaint;
    private Paint timePaint;
    private Paint framePaint;
    private Timer timer;
    private TimerTask blinkTask;
    /**
     * Written from the event-bus thread and read in onDraw on the UI thread, so it is volatile;
     * blinkOn is also flipped from the Timer thread.
     */
    private volatile long elapsedSeconds = 0;
    private volatile long frameCount = 0;
    /**
     * True only for a time-lapse video camera; showOverlay sets it and reset clears it.
     */
    private volatile boolean videoMode = false;
    private volatile boolean paused = false;
    private volatile boolean blinkOn = false;


    /**
     * Field initializers run after the super constructor, so getContext() is already available
     * here and before initPaints.
     */
    private final int textOffset = ViewUtils.dpToPx(getContext(), 6);
    private final float dotX = ViewUtils.dpToPx(getContext(), 15);
    private final float dotRadius = ViewUtils.dpToPx(getContext(), 7);
    private final float timeX = ViewUtils.dpToPx(getContext(), 50);
    private final float rowHeight = ViewUtils.dpToPx(getContext(), 14);
    private final float frameX = ViewUtils.dpToPx(getContext(), 41);

    public RecordingTimer(Context context) {
        super(context);
        initPaints();
    }

    public RecordingTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public RecordingTimer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        // The overlay starts hidden and only becomes visible through showOverlay when a recording
        // is about to start.
        setVisibility(View.GONE);
        dotPaint = new Paint();
        dotPaint.setColor(Color.RED);
        dotPaint.setStrokeWidth(ViewUtils.dpToPx(getContext(), 1));
        dotPaint.setStrokeCap(Paint.Cap.ROUND);
        dotPaint.setStrokeJoin(Paint.Join.ROUND);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);

        timePaint = new Paint();
        timePaint.setColor(getResources().getColor(android.R.color.white));
        timePaint.setStrokeWidth(ViewUtils.dpToPx(getContext(), 1));
        timePaint.setStrokeCap(Paint.Cap.ROUND);
        timePaint.setStrokeJoin(Paint.Join.ROUND);
        timePaint.setStyle(Paint.Style.FILL);
        timePaint.setAntiAlias(true);
        timePaint.setTextSize(ViewUtils.dpToPx(getContext(), 18));
        timePaint.setElegantTextHeight(true);
        timePaint.setLinearText(true);
        // Centre alignment makes timeX and frameX the horizontal centres of the text, not its left
        // edge.
        timePaint.setTextAlign(Paint.Align.CENTER);

        framePaint = new Paint();
        framePaint.setColor(getResources().getColor(android.R.color.holo_orange_light));
        framePaint.setStrokeWidth(ViewUtils.dpToPx(getContext(), 1));
        framePaint.setStrokeCap(Paint.Cap.ROUND);
        framePaint.setStrokeJoin(Paint.Join.ROUND);
        framePaint.setStyle(Paint.Style.FILL);
        framePaint.setAntiAlias(true);
        framePaint.setTextSize(ViewUtils.dpToPx(getContext(), 14));
        framePaint.setElegantTextHeight(true);
        framePaint.setLinearText(true);
        framePaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Any time update means recording is running, so the pause flags are cleared and the dot is
     * drawn solid on the next frame.
     */
    private void updateTime(long duration, long frames) {
        this.elapsedSeconds = duration;
        this.frameCount = frames;
        this.blinkOn = false;
        this.paused = false;
        postInvalidate();
    }

    /**
     * startBlink, stopBlink and reset are synchronized because they replace or cancel blinkTask
     * from different threads.
     */
    private synchronized void startBlink() {
        // Cancelling the previous task keeps repeated pause events from stacking two toggling
        // tasks.
        if (blinkTask != null) {
            blinkTask.cancel();
        }
        this.paused = true;
        // The dot disappears at once and then reappears on the first toggle, 500 ms later.
        this.blinkOn = false;
        blinkTask = new TimerTask() {
            @Override
            public void run() {
                blinkOn = !blinkOn;
                postInvalidate();
            }
        };
        // Needs a live timer: it is created in onCreate and set to null in onDestroy.
        timer.scheduleAtFixedRate(blinkTask, 500, 500);
        postInvalidate();
    }

    private synchronized void stopBlink() {
        if (blinkTask != null) {
            blinkTask.cancel();
            blinkTask = null;
        }
        this.blinkOn = false;
        this.paused = false;
        postInvalidate();
    }

    /**
     * No redraw is requested here; both callers follow it with a posted showOverlay or fadeOut.
     */
    private synchronized void reset() {
        this.videoMode = false;
        this.elapsedSeconds = 0;
        this.frameCount = 0;
        if (blinkTask != null) {
            this.blinkTask.cancel();
            blinkTask = null;
        }
        this.blinkOn = false;
        this.paused = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Timer is created before registering, so a pause event delivered after registration
        // finds a non-null timer.
        this.timer = new Timer();
        App.register(this);
        setVisibility(View.GONE);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy(Bundle savedInstanceState) {
        App.unregister(this);
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void handleCameraEvents(VideoEvent event) {
        switch (event.getType()) {
            case CB_REC_BEFORE_START:
                reset();
                post(this::showOverlay);
                break;
            case CB_REC_PAUSE:
                startBlink();
                break;
            case CB_REC_RESUME:
                stopBlink();
                break;
            case CB_REC_STOP:
            case CB_REC_ERROR:
                reset();
                post(this::fadeOut);
                break;
            case CB_REC_UPDATE_TIME:
                // The first event argument is read as the elapsed seconds and the third as the
                // frame count; both must be boxed Longs or the cast fails.
                updateTime((Long) event.getArgs()[0], (Long) event.getArgs()[2]);
                break;
        }
    }

    private void showOverlay() {
        CameraController controller = App.getCameraManager().getCurrentCamera();
        // The cast to VideoCamera is reached only after the type check, because && stops at the
        // first false operand.
        this.videoMode = controller != null && controller.getCameraType() == CameraType.VIDEO_CAMERA && ((VideoCamera) controller).isTimeLapse();

        if (videoMode) {
            // Only the fourth size differs: 70dp here, leaving room for the frame rows with
            // baselines near 41dp and 59dp, versus 28dp for the time row alone.
            ViewUtils.setLayout(this, 0,
                    ViewUtils.dpToPx(getContext(), 8),
                    ViewUtils.dpToPx(getContext(), 80),
                    ViewUtils.dpToPx(getContext(), 70),
                    true);
        } else {
            ViewUtils.setLayout(this, 0,
                    ViewUtils.dpToPx(getContext(), 8),
                    ViewUtils.dpToPx(getContext(), 80),
                    ViewUtils.dpToPx(getContext(), 28),
                    true);
        }

        // Fade in animation
        this.setAlpha(0f);
        this.setVisibility(View.VISIBLE);
        this.animate().alpha(1f).setDuration(200).start();
    }

    private void fadeOut() {
        // The view becomes GONE only after the alpha reaches 0.
        this.animate().alpha(0f).setDuration(200).withEndAction(this::hide).start();
    }

    private void hide() {
        this.setVisibility(View.GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example: 125 seconds gives 2 minutes and 5 seconds, drawn as "02:05".
        int minutes = (int) (elapsedSeconds / 60);
        int seconds = (int) (elapsedSeconds % 60);

        // When not paused the dot is always drawn; when paused it shows only in the blinkOn phase.
        if (!paused || blinkOn) {
            // The dot centre is 15dp across and 14dp down with a 7dp radius, so the dot spans 7dp
            // to 21dp vertically.
            canvas.drawCircle(dotX, rowHeight, dotRadius, dotPaint);
        }

        canvas.drawText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds),
                timeX, rowHeight + textOffset, timePaint);

        if (videoMode) {
            // Zero-padded to five digits, so 42 frames prints as "F00042"; the baseline is 2.5 ×
            // 14 + 6 = 41dp.
            canvas.drawText(String.format(Locale.getDefault(), "F%05d", frameCount),
                    frameX, 2.5f * rowHeight + textOffset, framePaint);
            canvas.drawText("30 FPS",
                    (float) getWidth() / 2, 3.8f * rowHeight + textOffset, framePaint);

        }

    }
}
