/*
 * Draws a small recording-time badge: a rounded dark box with a red dot and the elapsed time as
 * mm:ss, turned to match the device orientation. setPosition folds the rotation to 0, 90, 180 or
 * -90 and stores it with the bounds. applyLayout then sizes the box to 80 by 28 dp or 28 by 80 dp
 * and posts the layout params, which also makes the view visible. updateTimer stores the seconds
 * and shows the dot steadily; pauseTimer starts a java.util.Timer task that flips the dot every
 * 500 ms, and resumeTimer cancels it. Every state change ends in an invalidate, so onDraw reads
 * the current seconds, orientation and dot flags.
 */
package com.zennovia.camera.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennovia.ui.Helpers.FJSysUI;
import com.zennovia.ui.Interfaces.FJView;
import com.zennovia.camera.R;

import java.util.Timer;
import java.util.TimerTask;

public class RecordTimer extends ImageView implements FJView
{
    public static final String TAG = RecordTimer.class.getSimpleName();

    /**
     * These initializers run after the super constructor, so getContext() is already set; each
     * size is converted from dp to pixels once per instance.
     */
    private final int cornerRadius = FJSysUI.DipToPixels(getContext(), 4);
    private final int textPadding = FJSysUI.DipToPixels(getContext(), 6);

    /**
     * Written by updateTimer, possibly from any thread, and read in onDraw on the UI thread, hence
     * volatile.
     */
    private volatile long elapsedSeconds = 0;
    private volatile int orientation = 0;

    private Paint backgroundPaint;

    private Paint textPaint;
    private final float textOffset = FJSysUI.DipToPixels(getContext(), 50);

    private Paint dotPaint;
    private final float dotOffset = FJSysUI.DipToPixels(getContext(), 15);
    private final float dotRadius = FJSysUI.DipToPixels(getContext(), 7);

    /**
     * True while the dot blinks: onDraw hides the dot on off phases only when this is set, and
     * onAttachedToWindow uses it to restart blinking after a detach.
     */
    private volatile boolean active;

    private TimerTask blinkTask;
    /**
     * One Timer per view, created by startBlinking and cancelled when the view is detached; each
     * startBlinking adds a new task to it.
     */
    private Timer timer;
    /**
     * Blink phase, flipped by BlinkTask on the timer thread; startBlinking clears it, so the first
     * tick 500 ms later shows the dot.
     */
    boolean dotVisible;

    private Rect bounds;

    public RecordTimer(Context context)
    {
        super(context);

        initPaints();
    }

    public RecordTimer(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initPaints();
    }

    public RecordTimer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initPaints();
    }

    private void initPaints()
    {
        // Hidden from construction until applyLayout or show makes it visible.
        setVisibility(View.GONE);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(getResources().getColor(R.color.colorCameraBasicDoubleTransparentDark));
        backgroundPaint.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 1));
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setStrokeJoin(Paint.Join.ROUND);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);

        dotPaint = new Paint();
        dotPaint.setColor(Color.RED);
        dotPaint.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 1));
        dotPaint.setStrokeCap(Paint.Cap.ROUND);
        dotPaint.setStrokeJoin(Paint.Join.ROUND);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(android.R.color.white));
        textPaint.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 1));
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(FJSysUI.DipToPixels(getContext(), 18));
        textPaint.setElegantTextHeight(true);
        textPaint.setLinearText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        active = false;
    }

    public void startBlinking()
    {
        active = true;
        dotVisible = false;
        blinkTask = new BlinkTask(this);
        if (timer == null)
        {
            timer = new Timer();
        }
        // First run after 500 ms, then every 500 ms, so the dot is on for half a second and off
        // for half a second.
        timer.scheduleAtFixedRate(blinkTask, 500, 500);
        // postInvalidate works from any thread, so callers need not be on the UI thread.
        postInvalidate();
    }

    public void setElapsedSeconds(long elapsedSeconds)
    {
        this.elapsedSeconds = elapsedSeconds;
        // A new time value ends the blink state: with active false, onDraw shows the dot steadily,
        // whatever the still-scheduled task does to dotVisible.
        dotVisible = false;
        active = false;
        postInvalidate();
    }

    public void setBoundsAndOrientation(Rect bounds, int orientation)
    {
        // Only stored; nothing moves until applyLayout runs.
        this.bounds = bounds;
        this.orientation = orientation;
    }

    /**
     * Stops any blinking, then picks box size and margins for the stored orientation and posts
     * them; bounds must be set first, and an orientation outside the listed cases keeps the
     * current params.
     */
    public void applyLayout(boolean animate)
    {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        if (blinkTask != null)
        {
            blinkTask.cancel();
            blinkTask = null;
        }
        dotVisible = false;
        active = false;
        switch (orientation)
        {
            case -270:
            case 90:
                params.width = FJSysUI.DipToPixels(getContext(), 28);
                params.height = FJSysUI.DipToPixels(getContext(), 80);
                // Centres the tall box vertically within bounds, relative to bounds.top: with top
                // 100 and bottom 900, centerY is 500, so a 160 px box gets 500 - 80 - 100 = 320.
                params.topMargin = bounds.centerY() - params.height / 2 - bounds.top;
                params.leftMargin = FJSysUI.DipToPixels(getContext(), 12);
                break;
            case -180:
            case 180:
                params.width = FJSysUI.DipToPixels(getContext(), 80);
                params.height = FJSysUI.DipToPixels(getContext(), 28);
                params.topMargin = FJSysUI.DipToPixels(getContext(), 12);
                // Centres the wide box horizontally on bounds.centerX; unlike the vertical case,
                // no bounds edge is subtracted.
                params.leftMargin = bounds.centerX() - params.width / 2;
                break;
            case -90:
                params.width = FJSysUI.DipToPixels(getContext(), 28);
                params.height = FJSysUI.DipToPixels(getContext(), 80);
                params.topMargin = bounds.centerY() - params.height / 2 - bounds.top;
                params.leftMargin = FJSysUI.DipToPixels(getContext(), 12);
                break;
            case 0:
                params.width = FJSysUI.DipToPixels(getContext(), 80);
                params.height = FJSysUI.DipToPixels(getContext(), 28);
                params.topMargin = FJSysUI.DipToPixels(getContext(), 12);
                params.leftMargin = bounds.centerX() - params.width / 2;
                break;
        }
        // Posted so that setLayoutParams and the visibility change happen on the UI thread.
        post(new ApplyLayoutRunnable(this, params));
    }

    public void stopBlinking()
    {
        // The task may already have been cancelled by applyLayout or hide.
        if (blinkTask != null)
        {
            blinkTask.cancel();
            blinkTask = null;
        }
        dotVisible = false;
        active = false;
        postInvalidate();
    }

    @Override
    public void hide(boolean animate)
    {
        if (blinkTask != null)
        {
            blinkTask.cancel();
            blinkTask = null;
        }
        // Only the task is cancelled; active keeps its value, and the view goes GONE on the UI
        // thread.
        post(new HideRunnable(this));
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Restarts blinking after a detach, which cleared blinkTask while active stayed true.
        if (active && blinkTask == null)
        {
            startBlinking();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (timer != null)
        {
            // A cancelled java.util.Timer accepts no new tasks, so the field is nulled and the
            // next startBlinking creates a fresh one.
            timer.cancel();
            timer = null;
        }
        // The task died with the timer; clearing the reference lets onAttachedToWindow see that
        // blinking must restart.
        blinkTask = null;
    }

    public void enable()
    {
        setEnabled(true);
    }

    public void disable()
    {
        setEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Integer split of the seconds: 125 gives minutes 2 and seconds 5, drawn as 02:05; from
        // 6000 seconds on, the minutes take three digits.
        int minutes = (int) (elapsedSeconds / 60);
        int seconds = (int) (elapsedSeconds % 60);
        // While active the dot is only drawn on the blink phase; otherwise it is always shown
        switch (orientation)
        {
            case 0:
                canvas.drawRoundRect(0, 0, getWidth(), getHeight(), cornerRadius, cornerRadius, backgroundPaint);
                if ((active && dotVisible) || !active)
                {
                    canvas.drawCircle(dotOffset, getHeight() / 2f, dotRadius, dotPaint);
                }
                canvas.drawText(String.format("%02d:%02d", minutes, seconds), textOffset, getHeight() / 2f + textPadding, textPaint);
                break;
            case -90:
                // Rotating by -90 and then shifting by -height maps the drawing frame (height
                // wide, width tall) onto the view, so the badge reads from bottom to top.
                canvas.rotate(orientation);
                canvas.translate(-getHeight(), 0);
                canvas.drawRoundRect(0, 0, getHeight(), getWidth(), cornerRadius, cornerRadius, backgroundPaint);
                if ((active && dotVisible) || !active)
                {
                    canvas.drawCircle(dotOffset, getWidth() / 2f, dotRadius, dotPaint);
                }
                canvas.drawText(String.format("%02d:%02d", minutes, seconds), textOffset, getWidth() / 2f + textPadding, textPaint);
                break;
            case 90:
            case -270:
                canvas.rotate(-90);
                canvas.translate(-getHeight(), 0);
                canvas.drawRoundRect(0, 0, getHeight(), getWidth(), cornerRadius, cornerRadius, backgroundPaint);
                // Turning the -90 frame by 180 degrees makes the text read top to bottom; each
                // point (x, y) of the unturned layout is drawn at (-x, -y), so the dot lands at
                // height - dotOffset along the box.
                canvas.rotate(180);
                if ((active && dotVisible) || !active)
                {
                    canvas.drawCircle(-(getHeight() - dotOffset), -(getWidth() / 2f), dotRadius, dotPaint);
                }
                canvas.drawText(String.format("%02d:%02d", minutes, seconds), -(getHeight() - textOffset), -(getWidth() / 2f - textPadding), textPaint);
                break;
            case 180:
            case -180:
                canvas.drawRoundRect(0, 0, getWidth(), getHeight(), cornerRadius, cornerRadius, backgroundPaint);
                // The same 180 degree turn for the wide box, so the dot and text keep their places
                // relative to a reader holding the device upside down.
                canvas.rotate(180);
                if ((active && dotVisible) || !active)
                {
                    canvas.drawCircle(-(getWidth() - dotOffset), -(getHeight() / 2f), dotRadius, dotPaint);
                }
                canvas.drawText(String.format("%02d:%02d", minutes, seconds), -(getWidth() - textOffset), -(getHeight() / 2f - textPadding), textPaint);
                break;
        }
    }

    /**
     * Places the box for the controls' rotation (any angle, read modulo 360) in size.
     */
    @Override
    public void setPosition(Rect size, int rotation)
    {
        // Folds any angle into 0..359: -90 gives (-90 + 360) % 360 = 270, which is then passed on
        // as -90, and 450 gives 90; this path therefore yields only 0, 90, 180 or -90.
        int angle = (rotation % 360 + 360) % 360;
        setBoundsAndOrientation(size, angle == 270 ? -90 : angle);
        applyLayout(false);
    }

    @Override
    public void show(boolean animate)
    {
        ShowHideAnimation.postShow(this, animate);
    }

    public void updateTimer(long seconds)
    {
        setElapsedSeconds(seconds);
    }

    /**
     * While paused no time arrives, so the dot blinks.
     */
    public void pauseTimer()
    {
        startBlinking();
    }

    public void resumeTimer()
    {
        stopBlinking();
    }

    private static final class BlinkTask extends TimerTask
    {
        private final RecordTimer view;

        BlinkTask(RecordTimer view)
        {
            this.view = view;
        }

        @Override
        public void run()
        {
            // Runs on the Timer thread; postInvalidate schedules the redraw that reads this flag
            // on the UI thread.
            view.dotVisible = !view.dotVisible;
            view.postInvalidate();
        }
    }

    private static final class ApplyLayoutRunnable implements Runnable
    {
        private final RecordTimer view;
        private final ViewGroup.MarginLayoutParams params;

        ApplyLayoutRunnable(RecordTimer view, ViewGroup.MarginLayoutParams params)
        {
            this.view = view;
            this.params = params;
        }

        @Override
        public void run()
        {
            // Runs on the UI thread after applyLayout; setting the params triggers a new layout,
            // and the view becomes visible.
            view.setLayoutParams(params);
            view.setVisibility(View.VISIBLE);
        }
    }

    private static final class HideRunnable implements Runnable
    {
        private final RecordTimer view;

        HideRunnable(RecordTimer view)
        {
            this.view = view;
        }

        @Override
        public void run()
        {
            view.setVisibility(View.GONE);
        }
    }
}
