/*
 * Draws a whole number of seconds in large white text, centred in a 256 by 256 dp box, and draws
 * nothing while the value is 0. setPosition stores the bounds, and applyLayout centres the box in
 * them, resets the value to 0 and posts the layout params, which also makes the view visible.
 * updateTimer stores the value and asks for a redraw both through postInvalidate and on the
 * Activity's UI thread. hide posts a reset that clears the value and hides the view.
 */
package com.zennovia.camera.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennovia.ui.Helpers.FJSysUI;
import com.zennovia.ui.Interfaces.FJView;

public class TimerView extends ImageView implements FJView
{
    public static final String TAG = TimerView.class.getSimpleName();

    /**
     * Written from any thread by updateTimer and read in onDraw on the UI thread.
     */
    private volatile long elapsedTime = 0;
    private Paint textPaint;
    private int boxWidth;
    private int boxHeight;

    Rect bounds;

    public TimerView(Context context)
    {
        super(context);

        initPaint();
    }

    public TimerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initPaint();
    }

    public TimerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initPaint();
    }

    private void initPaint()
    {
        // Hidden from construction until applyLayout or show makes it visible.
        setVisibility(View.GONE);
        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(android.R.color.white));
        textPaint.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 1));
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(FJSysUI.DipToPixels(getContext(), 256));
        textPaint.setElegantTextHeight(true);
        textPaint.setLinearText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        boxWidth = FJSysUI.DipToPixels(getContext(), 256);
        boxHeight = FJSysUI.DipToPixels(getContext(), 256);
    }

    /**
     * Requires the view's context to be an Activity; the cast fails otherwise.
     */
    private void postInvalidateUi()
    {
        ((Activity) getContext()).runOnUiThread(new InvalidateRunnable(this));
    }

    public void setElapsedTime(long seconds)
    {
        this.elapsedTime = seconds;
        postInvalidate();
        postInvalidateUi();
    }

    public void setBoundsAndOrientation(Rect bounds, int orientation)
    {
        this.bounds = bounds;
    }

    public void applyLayout(boolean animate)
    {
        // With no bounds yet, nothing changes, not even the stored value.
        if (bounds != null)
        {
            this.elapsedTime = 0;
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
            params.width = boxWidth;
            params.height = boxHeight;
            // With bounds (0, 200, 1080, 1800) and a 512 px box, the top margin is 1000 - 256 -
            // 200 = 544 and the left margin is 540 - 256 = 284; bounds.left is not subtracted.
            params.topMargin = bounds.centerY() - params.height / 2 - bounds.top;
            params.leftMargin = bounds.centerX() - params.width / 2;
            post(new LayoutRunnable(this, params));
        }
    }

    @Override
    public void hide(boolean animate)
    {
        post(new ResetRunnable(this));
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
        if (elapsedTime != 0)
        {
            // Baseline that centers the text vertically
            int textHeight = (int) (getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2);
            // Ascent is negative: with ascent -200 and descent 50, the baseline is height / 2 +
            // 75, which centres the glyph box.
            canvas.drawText(String.valueOf(elapsedTime), getWidth() / 2f, textHeight, textPaint);
        }
    }

    /**
     * Centres the box in size; the second argument is not used.
     */
    @Override
    public void setPosition(Rect size, int gravity)
    {
        setBoundsAndOrientation(size, gravity);
        applyLayout(false);
    }

    @Override
    public void show(boolean animate)
    {
        ShowHideAnimation.postShow(this, animate);
    }

    /**
     * Shows the number in seconds; 0 shows nothing.
     */
    public void updateTimer(long seconds)
    {
        setElapsedTime(seconds);
    }

    private static final class InvalidateRunnable implements Runnable
    {
        private final TimerView view;

        InvalidateRunnable(TimerView view)
        {
            this.view = view;
        }

        @Override
        public void run()
        {
            view.invalidate();
        }
    }

    private static final class LayoutRunnable implements Runnable
    {
        private final TimerView view;
        private final ViewGroup.MarginLayoutParams params;

        LayoutRunnable(TimerView view, ViewGroup.MarginLayoutParams params)
        {
            this.view = view;
            this.params = params;
        }

        @Override
        public void run()
        {
            view.setLayoutParams(params);
            view.setVisibility(View.VISIBLE);
        }
    }

    private static final class ResetRunnable implements Runnable
    {
        private final TimerView view;

        ResetRunnable(TimerView view)
        {
            this.view = view;
        }

        @Override
        public void run()
        {
            // Cleared so that the next show draws nothing until a new value arrives.
            view.elapsedTime = 0;
            view.setVisibility(View.GONE);
        }
    }
}
