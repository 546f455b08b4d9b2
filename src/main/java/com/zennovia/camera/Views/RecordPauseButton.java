package com.zennovia.camera.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zennovia.base.listeners.CameraInfoListener;
import com.zennovia.base.util.DimenUtil;

/**
 * Pause/resume button. State 1 grows a white dot, and states 2 and 3 shrink it. State 3 grows two
 * pause bars, and states 0 and 1 shrink them. In state 2 the bars are not drawn at all.
 */
public class RecordPauseButton extends ImageView implements CameraInfoListener {
    public static final String TAG = RecordPauseButton.class.getSimpleName();
    volatile int state = 3;
    private Paint ringPaint;
    private Paint circlePaint;
    private Paint barPaint;
    /**
     * Both progress values start at 1.0. In the default state 3 the bars therefore show at once,
     * while the dot shrinks away over the first frames.
     */
    private float circleProgress = 1.0f;
    private float barProgress = 1.0f;
    private final int ringInset = DimenUtil.dpToPx(getContext(), 8);
    private final int barHalfHeight = DimenUtil.dpToPx(getContext(), 8);
    private final int barWidth = DimenUtil.dpToPx(getContext(), 4);
    private final int barGap = DimenUtil.dpToPx(getContext(), 2);

    public RecordPauseButton(Context context) {
        super(context);
        initPaints();
    }

    public RecordPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public RecordPauseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        setSoundEffectsEnabled(false);
        ringPaint = new Paint();
        ringPaint.setColor(getResources().getColor(android.R.color.white));
        ringPaint.setStrokeWidth(DimenUtil.dpToPx(getContext(), 2));
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeJoin(Paint.Join.ROUND);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setAntiAlias(true);
        circlePaint = new Paint();
        circlePaint.setColor(getResources().getColor(android.R.color.white));
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setStrokeJoin(Paint.Join.ROUND);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAntiAlias(true);
        barPaint = new Paint();
        barPaint.setColor(getResources().getColor(android.R.color.white));
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setStrokeJoin(Paint.Join.ROUND);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setAntiAlias(true);
    }

    @Override
    public void showControl(boolean visible) {
        post(new RecordPauseButtonShowTask(this, visible));
    }

    @Override
    public void hideControl(boolean enabled) {
        post(new RecordPauseButtonHideTask(this, enabled));
    }

    @Override
    public void enableControl() {
        setEnabled(true);
    }

    @Override
    public void disableControl() {
        setEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One full 2 dp stroke is subtracted so the ring's outer edge stays inside the view.
        float controlRadius = (getWidth() - ringPaint.getStrokeWidth()) / 2f;
        boolean redraw = false;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, controlRadius, ringPaint);
        // The dot's full radius is 8 dp inside the ring.
        controlRadius -= ringInset;
        if (state == 1) {
            if (circleProgress < 1.0f) {
                circleProgress += 0.1;
            }
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, controlRadius * circleProgress, circlePaint);
            if (circleProgress < 1.0f) {
                redraw = true;
            }
        }
        if (state == 2 || state == 3) {
            if (circleProgress > 0.0f) {
                circleProgress -= 0.1;
            }
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, controlRadius * circleProgress, circlePaint);
            if (circleProgress > 0.0f) {
                redraw = true;
            }
        }

        float cntX = getWidth() / 2f;
        // Taken from the width, so the bars are vertically centred only when the view is square.
        float cntY = getWidth() / 2f;
        // Each bar is barWidth wide and sits barGap from the centre. Together the bars span 2 × (4
        // + 2) = 12 dp across and 16 dp tall.
        float barSpace = barGap;
        float barHalf = barHalfHeight;
        float barSize = barWidth;
        boolean anim = state == 3;

        if (anim) {
            if (barProgress < 1.0f) {
                // Steps of 0.125 are exact in binary floating point, so barProgress lands on
                // exactly 1.0 after eight frames and exactly 0 after eight more. The dot's 0.1
                // steps take about ten frames.
                barProgress += 0.125;
            }
            barSize *= barProgress;
            canvas.drawRoundRect(cntX - barSpace - barSize, cntY - barHalf, cntX - barSpace, cntY + barHalf, 0, 0, barPaint);
            canvas.drawRoundRect(cntX + barSpace, cntY - barHalf, cntX + barSpace + barSize, cntY + barHalf, 0, 0, barPaint);
            if (barProgress < 1.0f) {
                redraw = true;
            }
        }
        anim = state == 0 || state == 1;
        if (anim) {
            if (barProgress > 0) {
                barProgress -= 0.125;
            }
            barSize *= barProgress;
            canvas.drawRoundRect(cntX - barSpace - barSize, cntY - barHalf, cntX - barSpace, cntY + barHalf, 0, 0, barPaint);
            canvas.drawRoundRect(cntX + barSpace, cntY - barHalf, cntX + barSpace + barSize, cntY + barHalf, 0, 0, barPaint);
            if (barProgress > 0) {
                redraw = true;
            }
        }
        if (redraw) {
            invalidate();
        }
    }

    /**
     * Sets gravity for this element
     *
     * @param gravity Gravity of this element
     */
    public void setGravity(int gravity) {
        // Posted, so it can be called from any thread; the layout change runs later on the UI
        // thread.
        post(new RecordPauseButtonGravityTask(this, gravity));
    }

    /**
     * postInvalidate lets callers set the state from a non-UI thread.
     */
    public void setState(int state) {
        this.state = state;
        postInvalidate();
    }

    public void setTopMargin(boolean portrait) {
        post(new RecordPauseButtonTopMarginTask(this, portrait));
    }
}
