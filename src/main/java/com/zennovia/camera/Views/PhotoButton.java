/*
 * Draws a circular button whose look depends on an integer state, and reports taps and long
 * presses to an OnPhotoButtonClickListener. Touch input is split across three handlers installed
 * at construction. The click handler forwards a plain tap, the long-click handler marks
 * longPressed and starts a long press, and the touch handler ends the long press when the finger
 * lifts or the gesture is cancelled. setState stores a volatile value and requests a redraw;
 * onDraw then chooses the shapes and keeps invalidating itself while the fill grows. Showing and
 * hiding are posted to the view and delegate to ShowHideAnimation.
 */
package com.zennovia.camera.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zennovia.ui.Helpers.FJSysUI;
import com.zennovia.ui.Interfaces.FJView;

public class PhotoButton extends ImageView implements FJView {
    public static final String TAG = PhotoButton.class.getSimpleName();
    OnPhotoButtonClickListener clickListener;
    /**
     * Set by a long click, so the release that follows ends the burst.
     */
    boolean longPressed;
    /**
     * Used for both the inner circle and the cross. Its stroke width changes within onDraw, so it
     * is set again before each use.
     */
    private Paint backgroundPaint;
    private Paint ringPaint;
    private Paint fillPaint;
    /**
     * 0 draws the inner circle and the growing fill, 1 the circle alone, 2 the circle and a cross,
     * and 3 all three; any other value behaves like 1. Volatile so that a write from setState on
     * another thread is seen by onDraw.
     */
    private volatile int state = 1;
    /**
     * Gap between the outer white disc's radius and the inner circle's radius.
     */
    private final int ringInset = FJSysUI.DipToPixels(getContext(), 6);
    private final float strokeWidth = FJSysUI.DipToPixels(getContext(), 3);
    /**
     * Fraction of the inner radius covered by the grey fill. It grows by 0.1 per frame in states 0
     * and 3 and is reset to 0 in every other state, so entering those states replays the grow from
     * empty.
     */
    private float animProgress = 0;
    boolean animating = false;

    public PhotoButton(Context context) {
        super(context);
        initPaints(context);
    }

    public PhotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public PhotoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initListeners() {
        // Set Listeners
        setOnClickListener(new PhotoButtonClickHandler(this));
        setOnLongClickListener(new PhotoButtonLongClickHandler(this));
        setOnTouchListener(new PhotoButtonTouchHandler(this));
    }

    /**
     * Listeners are installed before the paints are built; sound effects are off, so a tap plays
     * no system click.
     */
    private void initPaints(Context context) {
        setSoundEffectsEnabled(false);
        initListeners();
        backgroundPaint = new Paint();
        backgroundPaint.setColor(getResources().getColor(android.R.color.holo_blue_dark));
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setStrokeJoin(Paint.Join.ROUND);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setAntiAlias(true);
        fillPaint = new Paint();
        fillPaint.setStrokeWidth(FJSysUI.DipToPixels(context, 4));
        fillPaint.setColor(getResources().getColor(android.R.color.darker_gray));
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(127);
        ringPaint = new Paint();
        ringPaint.setStrokeWidth(FJSysUI.DipToPixels(context, 4));
        ringPaint.setColor(getResources().getColor(android.R.color.white));
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeJoin(Paint.Join.ROUND);
        ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        ringPaint.setAntiAlias(true);
    }

    public void showControl(boolean visible) {
        post(new PhotoButtonShowTask(this, visible));
    }

    public void hideControl(boolean enabled) {
        post(new PhotoButtonHideTask(this, enabled));
    }

    public void enableControl() {
        setEnabled(true);
        // Returns to the full size and opacity that disableControl shrinks away from.
        animate().alpha(1f).scaleX(1f).scaleY(1f);
    }

    public void disableControl() {
        setEnabled(false);
        animate().alpha(0.5f).scaleX(0.8f).scaleY(0.8f);
    }

    public OnPhotoButtonClickListener getPhotoButtonClickListener() {
        return clickListener;
    }

    public int getState() {
        return state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outer disc fills the view less twice the ring stroke: a width of 120 px with a 4 px
        // stroke gives radius 56, and the inner circle then sits ringInset inside that.
        float controlRadius = (getWidth() - ringPaint.getStrokeWidth() * 2) / 2f;
        boolean redraw = false;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, controlRadius, ringPaint);
        controlRadius -= ringInset;
        if (state != 0 && state != 3) {
            backgroundPaint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, controlRadius, backgroundPaint);
        }
        if (state == 2 || state == 3) {
            backgroundPaint.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 2));
            // The cross spans 40% to 60% of the view on each axis: for 100 px the diagonals run
            // from (40,40) to (60,60) and from (40,60) to (60,40).
            canvas.drawLine(getWidth() / 2.5f, getHeight() / 2.5f, getWidth() - getWidth() / 2.5f, getHeight() - getHeight() / 2.5f, backgroundPaint);
            canvas.drawLine(getWidth() / 2.5f, getHeight() - getHeight() / 2.5f, getWidth() - getWidth() / 2.5f, getHeight() / 2.5f, backgroundPaint);
            backgroundPaint.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 4));
        }
        if (state == 0 || state == 3) {
            if (animProgress < 1.0f) {
                animProgress += 0.1;
            }
            backgroundPaint.setStrokeWidth(strokeWidth);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, controlRadius, backgroundPaint);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, controlRadius * animProgress, fillPaint);
            // Frames are requested only until the fill reaches full size, so the animation stops
            // by itself.
            redraw = animProgress < 1.0f;
        } else {
            animProgress = 0;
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
        // The layout params must be CoordinatorLayout.LayoutParams or the cast throws. The change
        // is applied at once, not posted.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) getLayoutParams();
        if (params.gravity != gravity) {
            // A gravity counts as top only when both TOP bits are set, so BOTTOM, which shares one
            // bit with TOP, is not top. Crossing that line swaps the margins: top 0 and bottom 16
            // become top 16 and bottom 0.
            if ((params.gravity & Gravity.TOP) == Gravity.TOP != ((gravity & Gravity.TOP) == Gravity.TOP)) {
                int temp = params.topMargin;
                params.topMargin = params.bottomMargin;
                params.bottomMargin = temp;
            }
            params.gravity = gravity;
            requestLayout();
        }
    }

    /**
     * Null is allowed; each handler checks for it before calling.
     */
    public void setPhotoButtonClickListener(OnPhotoButtonClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * May be called from a non-UI thread, since the redraw goes through postInvalidate.
     */
    public void setState(int state) {
        this.state = state;
        postInvalidate();
    }

    /**
     * onLongClickEnd follows onLongClickStart once, on the release or cancel after that long
     * press.
     */
    public interface OnPhotoButtonClickListener {
        public void onClick();

        public void onLongClickStart();

        public void onLongClickEnd();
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

    private static final class PhotoButtonClickHandler implements OnClickListener {
        private final PhotoButton button;

        PhotoButtonClickHandler(PhotoButton button) {
            this.button = button;
        }

        @Override
        public void onClick(View v) {
            if (button.clickListener != null)
                button.clickListener.onClick();
        }
    }

    private static final class PhotoButtonLongClickHandler implements OnLongClickListener {
        private final PhotoButton button;

        PhotoButtonLongClickHandler(PhotoButton button) {
            this.button = button;
        }

        /**
         * Consumes the long click, so no click follows the release.
         */
        @Override
        public boolean onLongClick(View v) {
            button.longPressed = true;
            if (button.clickListener != null)
                button.clickListener.onLongClickStart();
            return true;
        }
    }

    /**
     * Watches for the release after a long click; the touch itself is left to the view.
     */
    private static final class PhotoButtonTouchHandler implements OnTouchListener {
        private final PhotoButton button;

        PhotoButtonTouchHandler(PhotoButton button) {
            this.button = button;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            // ACTION_CANCEL is treated like ACTION_UP, so a long press that is cut off still ends.
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && button.longPressed) {
                // Cleared before the callback, so further UP or CANCEL events add no second end
                // call.
                button.longPressed = false;
                if (button.clickListener != null)
                    button.clickListener.onLongClickEnd();
            }
            // Returning false lets each event reach the view's own handling, which is where the
            // click and the long click are detected.
            return false;
        }
    }

    private static final class PhotoButtonShowTask implements Runnable {
        private final PhotoButton button;
        private final boolean animate;

        PhotoButtonShowTask(PhotoButton button, boolean animate) {
            this.button = button;
            this.animate = animate;
        }

        @Override
        public void run() {
            // The animate flag is showControl's argument, passed through unchanged.
            ShowHideAnimation.show(button, animate);
        }
    }

    private static final class PhotoButtonHideTask implements Runnable {
        private final PhotoButton button;
        private final boolean animate;

        PhotoButtonHideTask(PhotoButton button, boolean animate) {
            this.button = button;
            this.animate = animate;
        }

        @Override
        public void run() {
            ShowHideAnimation.hide(button, animate);
        }
    }
}
