/*
 * Draws a round control with a thin white ring. Its centre shows a white disc, two white pause
 * bars or neither, chosen by an integer state and animated frame by frame in onDraw. setState may
 * run off the UI thread; it only stores a volatile value and posts a redraw. Layout changes also
 * go through posted tasks: setGravity changes the gravity and swaps the margins, and setTopMargin
 * moves the one vertical margin to the top or the bottom. Showing and hiding are posted too and
 * delegate to ShowHideAnimation.
 */
package com.zennovia.camera.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennovia.ui.Helpers.FJSysUI;
import com.zennovia.ui.Interfaces.FJView;

public class RecordPauseButton extends ImageView implements FJView {
    public static final String TAG = RecordPauseButton.class.getSimpleName();
    /**
     * 0 shrinks the bars; 1 grows the disc and shrinks the bars; 2 shrinks the disc; 3 shrinks the
     * disc and grows the bars. Any other value leaves only the ring.
     */
    volatile int state = 3;
    private Paint ringPaint;
    private Paint circlePaint;
    private Paint barPaint;
    /**
     * Both start at 1 and keep their value in states that leave them alone.
     */
    private float circleProgress = 1.0f;
    private float barProgress = 1.0f;
    /**
     * Gap between the ring's radius and the disc's full radius.
     */
    private final int ringInset = FJSysUI.DipToPixels(getContext(), 8);
    /**
     * At full progress the bars are twice barHalfHeight tall and barWidth wide, with twice barGap
     * between them.
     */
    private final int barHalfHeight = FJSysUI.DipToPixels(getContext(), 8);
    private final int barWidth = FJSysUI.DipToPixels(getContext(), 4);
    private final int barGap = FJSysUI.DipToPixels(getContext(), 2);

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
        ringPaint.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 2));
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

    public void showControl(boolean visible) {
        post(new RecordPauseButtonShowTask(this, visible));
    }

    public void hideControl(boolean enabled) {
        post(new RecordPauseButtonHideTask(this, enabled));
    }

    public void enableControl() {
        setEnabled(true);
    }

    public void disableControl() {
        setEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half of the 2dp stroke stays inside the view bounds.
        float controlRadius = (getWidth() - ringPaint.getStrokeWidth()) / 2f;
        boolean redraw = false;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, controlRadius, ringPaint);
        controlRadius -= ringInset;
        if (state == 1) {
            if (circleProgress < 1.0f) {
                // The disc steps by 0.1 per frame, about ten frames from empty to full.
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
        float cntY = getWidth() / 2f;
        float barSpace = barGap;
        float barHalf = barHalfHeight;
        float barSize = barWidth;
        boolean anim = state == 3;

        if (anim) {
            if (barProgress < 1.0f) {
                // The bars step by 0.125, which is exact in binary, so barProgress lands on
                // exactly 0 and exactly 1 after eight frames.
                barProgress += 0.125;
            }
            barSize *= barProgress;
            // Only the widths scale. The left bar grows leftward from barGap left of centre and
            // the right bar grows rightward from barGap right of centre, so the space between them
            // stays fixed. A corner radius of 0 makes these plain rectangles.
            canvas.drawRoundRect(cntX - barSpace - barSize, cntY - barHalf, cntX - barSpace, cntY + barHalf, 0, 0, barPaint);
            canvas.drawRoundRect(cntX + barSpace, cntY - barHalf, cntX + barSpace + barSize, cntY + barHalf, 0, 0, barPaint);
            if (barProgress < 1.0f) {
                redraw = true;
            }
        }
        // anim is reused for the shrinking case; state 3 and states 0 or 1 never overlap, so at
        // most one bar branch runs per frame.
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
        // Posted, so this returns before the gravity changes, unlike PhotoButton.setGravity, which
        // applies it at once.
        post(new RecordPauseButtonGravityTask(this, gravity));
    }

    public void setState(int state) {
        this.state = state;
        postInvalidate();
    }

    /**
     * The boolean reaches the task as its mirrored flag: true puts the margin at the bottom, false
     * at the top.
     */
    public void setTopMargin(boolean portrait) {
        post(new RecordPauseButtonTopMarginTask(this, portrait));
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

    private static final class RecordPauseButtonShowTask implements Runnable {
        private final RecordPauseButton button;
        private final boolean animate;

        RecordPauseButtonShowTask(RecordPauseButton button, boolean animate) {
            this.button = button;
            this.animate = animate;
        }

        @Override
        public void run() {
            ShowHideAnimation.show(button, animate);
        }
    }

    private static final class RecordPauseButtonHideTask implements Runnable {
        private final RecordPauseButton button;
        private final boolean animate;

        RecordPauseButtonHideTask(RecordPauseButton button, boolean animate) {
            this.button = button;
            this.animate = animate;
        }

        @Override
        public void run() {
            ShowHideAnimation.hide(button, animate);
        }
    }

    /**
     * Sets the CoordinatorLayout gravity; when it moves between top and not-top, the top and
     * bottom margins swap so the gap follows the anchored edge.
     */
    private static final class RecordPauseButtonGravityTask implements Runnable {
        private final RecordPauseButton button;
        private final int gravity;

        RecordPauseButtonGravityTask(RecordPauseButton button, int gravity) {
            this.button = button;
            this.gravity = gravity;
        }

        @Override
        public void run() {
            // The params must be CoordinatorLayout.LayoutParams, or the cast throws when the task
            // runs.
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) button.getLayoutParams();
            if (params.gravity != gravity) {
                // A gravity counts as top only when both TOP bits are set, so BOTTOM, which shares
                // one bit with TOP, is not top. Crossing that line swaps the margins: top 0 and
                // bottom 16 become top 16 and bottom 0.
                if ((params.gravity & Gravity.TOP) == Gravity.TOP != ((gravity & Gravity.TOP) == Gravity.TOP)) {
                    int temp = params.topMargin;
                    params.topMargin = params.bottomMargin;
                    params.bottomMargin = temp;
                }
                params.gravity = gravity;
                button.requestLayout();
            }
        }
    }

    /**
     * The button sits one margin away from the record button: below it (top margin) in the normal
     * layout, above it (bottom margin) in the mirrored one.
     */
    private static final class RecordPauseButtonTopMarginTask implements Runnable {
        private final RecordPauseButton button;
        private final boolean mirrored;

        RecordPauseButtonTopMarginTask(RecordPauseButton button, boolean mirrored) {
            this.button = button;
            this.mirrored = mirrored;
        }

        @Override
        public void run() {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
            // The larger margin is taken as the distance, so it survives repeated moves. Top 24
            // and bottom 0 with mirrored set become top 0 and bottom 24, and a later call with
            // mirrored clear moves it back.
            int margin = Math.max(params.topMargin, params.bottomMargin);
            params.topMargin = mirrored ? 0 : margin;
            params.bottomMargin = mirrored ? margin : 0;
            button.requestLayout();
        }
    }
}
