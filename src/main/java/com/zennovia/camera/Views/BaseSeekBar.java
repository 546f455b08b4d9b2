package com.zennovia.camera.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.zennovia.ui.Helpers.FJSysUI;

/**
 * A vertical SeekBar: the bar is drawn turned by -90 degrees, so progress 0 is at the bottom.
 * Subclasses draw in the turned canvas after super.onDraw, x running along the bar. With
 * defaultDrawing off only the thumb is drawn, over the subclass's own scale.
 */
public class BaseSeekBar extends SeekBar {
    protected boolean defaultDrawing = true;
    /**
     * Set by subclasses once they have drawn.
     */
    protected boolean drawn;
    protected Paint tickPaint;

    public BaseSeekBar(Context context) {
        super(context);
        init();
    }

    public BaseSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 1));
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        if (defaultDrawing) {
            super.onDraw(canvas);
        } else if (getThumb() != null) {
            int saveCount = canvas.save();
            canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
            getThumb().draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * Keeps the thumb on the turned bar (placed along the height) after the progress changes.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        super.onSizeChanged(getHeight(), getWidth(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int length = getHeight() - getPaddingLeft() - getPaddingRight();
                float position = getHeight() - getPaddingLeft() - event.getY();
                setProgress(Math.round(getMax() * Math.max(0, Math.min(1, position / length))));
                return true;
            default:
                return true;
        }
    }
}
