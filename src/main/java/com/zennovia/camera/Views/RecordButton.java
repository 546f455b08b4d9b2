/*
 * Draws a round record control whose inner shape morphs between a red disc and a red rounded
 * square, according to an integer state. setState may run off the UI thread; it stores a volatile
 * value and posts a redraw. onDraw then moves two progress values a tenth at a time toward their
 * targets, and keeps invalidating itself until both stop. Showing and hiding are posted to the
 * view and delegate to ShowHideAnimation.
 */
package com.zennovia.camera.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zennovia.ui.Helpers.FJSysUI;
import com.zennovia.ui.Interfaces.FJView;

public class RecordButton extends ImageView implements FJView {
    public static final String TAG = RecordButton.class.getSimpleName();
    private Paint whitePaint;
    private Paint redPaint;
    /**
     * 0 shrinks the disc; 1 shrinks the disc and grows the square; 2 shrinks the square; 3 grows
     * the disc and shrinks the square; 4 grows the disc and adds a white cross. Any other value
     * leaves only the ring. Starts at 3.
     */
    private volatile int state = 3;
    /**
     * circleProgress scales the disc radius and squareProgress the square's half-size. Both start
     * full and keep their value in states that do not touch them, so the next state animates on
     * from where the last one stopped.
     */
    private float circleProgress = 1.0f;
    private float squareProgress = 1.0f;
    private final int ringInset = FJSysUI.DipToPixels(getContext(), 6);
    /**
     * Half the square's side, so at full progress the square is twice squareSize wide.
     */
    private final int squareSize = FJSysUI.DipToPixels(getContext(), 12);
    private final int cornerRadius = FJSysUI.DipToPixels(getContext(), 3);

    public RecordButton(Context context) {
        super(context);
        initPaints(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        setSoundEffectsEnabled(false);
        whitePaint = new Paint();
        whitePaint.setColor(getResources().getColor(android.R.color.white));
        whitePaint.setStrokeWidth(FJSysUI.DipToPixels(context, 4));
        whitePaint.setStrokeCap(Paint.Cap.ROUND);
        whitePaint.setStrokeJoin(Paint.Join.ROUND);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setAntiAlias(true);
        redPaint = new Paint();
        redPaint.setColor(getResources().getColor(android.R.color.holo_red_dark));
        redPaint.setStrokeCap(Paint.Cap.ROUND);
        redPaint.setStrokeJoin(Paint.Join.ROUND);
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setAntiAlias(true);
    }

    public void showControl(boolean visible) {
        post(new RecordButtonShowTask(this, visible));
    }

    public void hideControl(boolean enabled) {
        post(new RecordButtonHideTask(this, enabled));
    }

    public void enableControl() {
        setEnabled(true);
        animate().alpha(1f).scaleX(1f).scaleY(1f);
    }

    public void disableControl() {
        setEnabled(false);
        animate().alpha(0.5f).scaleX(0.8f).scaleY(0.8f);
    }

    public int getState() {
        return state;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Half the stroke stays inside the bounds, because a stroke is centred on the circle's
        // edge.
        float controlRadius = (getWidth() - whitePaint.getStrokeWidth()) / 2f;
        boolean redraw = false;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, controlRadius, whitePaint);
        controlRadius -= ringInset;
        if (state == 3 || state == 4) {
            if (circleProgress < 1.0f) {
                circleProgress += 0.1;
            }
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, controlRadius * circleProgress, redPaint);
            if (state == 4) {
                // The width is set back after the cross, because the ring radius at the start of
                // the next onDraw is computed from this paint's stroke width.
                whitePaint.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 2));
                canvas.drawLine(getWidth() / 2.5f, getHeight() / 2.5f, getWidth() - getWidth() / 2.5f, getHeight() - getHeight() / 2.5f, whitePaint);
                canvas.drawLine(getWidth() / 2.5f, getHeight() - getHeight() / 2.5f, getWidth() - getWidth() / 2.5f, getHeight() / 2.5f, whitePaint);
                whitePaint.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 4));
            }
            redraw = circleProgress < 1.0f;
        }
        if (state == 0 || state == 1) {
            if (circleProgress > 0.0f) {
                circleProgress -= 0.1;
            }
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, controlRadius * circleProgress, redPaint);
            if (circleProgress > 0.0f) {
                redraw = true;
            }
        }


        float cntX = getWidth() / 2f;
        float cntY = getWidth() / 2f;
        float cSize = squareSize;
        float cRadius = cornerRadius;
        // Going from state 3 to state 1, the disc shrinks from 1 to 0 while the square grows from
        // 0 to 1, about ten frames each, so the disc turns into the square.
        if (state == 1) {
            if (squareProgress < 1.0f) {
                squareProgress += 0.1;
            }
            cSize *= squareProgress;
            canvas.drawRoundRect(cntX - cSize, cntY - cSize, cntX + cSize, cntY + cSize, cRadius, cRadius, redPaint);
            if (squareProgress < 1.0f) {
                redraw = true;
            }
        }

        if (state == 2 || state == 3) {
            if (squareProgress > 0.0f) {
                squareProgress -= 0.1;
            }
            cSize *= squareProgress;
            canvas.drawRoundRect(cntX - cSize, cntY - cSize, cntX + cSize, cntY + cSize, cRadius, cRadius, redPaint);
            if (squareProgress > 0.0f) {
                redraw = true;
            }
        }
        // Any branch that is still moving sets redraw, so frames keep coming until every active
        // progress value has reached its end.
        if (redraw) {
            invalidate();
        }
    }

    /**
     * May be called from a non-UI thread, since the redraw goes through postInvalidate.
     */
    public void setState(int state) {
        this.state = state;
        postInvalidate();
    }

    /**
     * Placed by its layout; the bounds are not used.
     */
    @Override
    public void setPosition(Rect size, int gravity) {
    }

    @Override
    public void show(boolean animate) {
        showControl(animate);
    }

    @Override
    public void hide(boolean animate) {
        hideControl(animate);
    }

    private static final class RecordButtonShowTask implements Runnable {
        private final RecordButton button;
        private final boolean animate;

        RecordButtonShowTask(RecordButton button, boolean animate) {
            this.button = button;
            this.animate = animate;
        }

        @Override
        public void run() {
            ShowHideAnimation.show(button, animate);
        }
    }

    private static final class RecordButtonHideTask implements Runnable {
        private final RecordButton button;
        private final boolean animate;

        RecordButtonHideTask(RecordButton button, boolean animate) {
            this.button = button;
            this.animate = animate;
        }

        @Override
        public void run() {
            ShowHideAnimation.hide(button, animate);
        }
    }
}
