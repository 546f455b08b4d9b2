/*
 * Renders a histogram snapshot as a bar chart inside a camera overlay. A producer hands in a
 * Histogram through setHistogram, which may be called off the UI thread because the field is
 * volatile and the redraw is requested with postInvalidate. onDraw then reads the bin sums and the
 * maximum and scales each bin against that maximum. rotateParent turns the enclosing
 * RotationContainer to follow the device orientation and also picks the mirrored drawing mode. The
 * FJView methods forward to showControl and hideControl, whose posted tasks change visibility in
 * the order they were posted.
 */
package com.zennovia.camera.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zennovia.camera.Layouts.RotationContainer;
import com.zennovia.camera.R;
import com.zennovia.media.Camera.Recorder.Histogram;
import com.zennovia.ui.Helpers.FJSysUI;
import com.zennovia.ui.Interfaces.FJView;

/**
 * Draws the histogram as one vertical line per bin over a rounded translucent background. It
 * starts hidden, and showing and hiding post tasks instead of changing visibility directly.
 */
public class HistogramView extends ImageView implements FJView {

    public static final String TAG = HistogramView.class.getSimpleName();
    Rect clipRect;
    private Paint backgroundPaint;
    private Paint linePaint;
    private Paint textPaint;

    /**
     * Serves as the corner radius of the background and as the inset of the plot area on every
     * side, from DipToPixels(4).
     */
    private final int padding = FJSysUI.DipToPixels(getContext(), 4);
    /**
     * Written by setHistogram while onDraw may read it on the UI thread; while it is null onDraw
     * paints nothing, background included.
     */
    private volatile Histogram histogram;
    /**
     * Read by onDraw; only rotateParent changes it, and only while the view is visible.
     */
    private volatile boolean mirrored = false;

    public HistogramView(Context context) {
        super(context);
        initPaints();
    }

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        setVisibility(GONE);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(getResources().getColor(R.color.colorCameraBasicDoubleTransparentDark));
        backgroundPaint.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 1));
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setStrokeJoin(Paint.Join.ROUND);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);
        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(android.R.color.holo_orange_light));
        linePaint.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 1));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(android.R.color.white));
        textPaint.setStrokeWidth(FJSysUI.DipToPixels(getContext(), 1));
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(FJSysUI.DipToPixels(getContext(), 14));
        textPaint.setElegantTextHeight(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Does nothing unless the view is VISIBLE, so a mirrored value passed while hidden is dropped
     * until the next call. The parent must be a RotationContainer or the cast throws.
     */
    public void rotateParent(int orientation, boolean mirrored) {
        if (getVisibility() == VISIBLE) {
            this.mirrored = mirrored;
            ((RotationContainer) getParent()).setPivotPoint(new Point((int) (getX() + getHeight() / 2), (int) (getY() + getHeight() / 2)));
            ((RotationContainer) getParent()).setRotation(orientation);
            invalidate();
        }
    }

    /**
     * Only the rect is kept; the int argument is dropped.
     */
    public void setClipRect(Rect rect, int i) {
        clipRect = rect;
    }

    public void setHistogram(Histogram histogram) {
        this.histogram = histogram;
        // postInvalidate rather than invalidate, so this may be called from a non-UI thread.
        postInvalidate();
    }

    /**
     * The flag is not used; the posted task only sets the view VISIBLE.
     */
    public void showControl(boolean visible) {
        post(new HistogramViewShowTask(this));
    }

    public void hideControl(boolean enabled) {
        post(new HistogramViewHideTask(this));
    }

    public void enableControl() {
        setEnabled(true);
    }

    public void disableControl() {
        setEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (histogram != null) {
            // The background covers the whole view, with corners of radius padding.
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), padding, padding, backgroundPaint);
            int[] binsData = histogram.getSums();
            int maxValue = histogram.getMax();
            float x;
            float y;
            int width = getWidth();
            int height = getHeight();
            // w and h are the plot area left after the padding is taken from both sides.
            int w = width - 2 * padding;
            int h = height - 2 * padding;
            if (!mirrored) {
                // Bars run left to right, each rising from the bottom inset. With width 200,
                // height 100, padding 4 and 64 bins, w is 192, so bin 0 sits at x 7 and bin 63 at
                // x 196. A bin of 50 against a max of 100 gives y = 100 - 4 - 46 = 50. The maths
                // is integer division before the float assignment, so positions snap to whole
                // pixels.
                for (int i = 0; i < binsData.length; i++) {
                    x = (i + 1) * w / binsData.length + padding;
                    y = height - padding - binsData[i] * h / maxValue;
                    canvas.drawLine(x, height - padding, x, y, linePaint);
                }
            } else {
                // The same chart turned half a turn: bars run right to left and hang from the top
                // inset. With the numbers above, bin 0 sits at x 193 and the same bin ends at y
                // 50.
                for (int i = 0; i < binsData.length; i++) {
                    x = width - padding - (i + 1) * w / binsData.length;
                    y = binsData[i] * h / maxValue + padding;
                    canvas.drawLine(x, y, x, padding, linePaint);
                }
            }
        }
    }

    /**
     * Keeps the preview bounds; the view itself is placed by its layout.
     */
    @Override
    public void setPosition(Rect size, int rotation) {
        setClipRect(size, rotation);
    }

    @Override
    public void show(boolean animate) {
        showControl(animate);
    }

    @Override
    public void hide(boolean animate) {
        hideControl(animate);
    }

    private static final class HistogramViewShowTask implements Runnable {
        private final HistogramView view;

        HistogramViewShowTask(HistogramView view) {
            this.view = view;
        }

        @Override
        public void run() {
            view.setVisibility(VISIBLE);
        }
    }

    private static final class HistogramViewHideTask implements Runnable {
        private final HistogramView view;

        HistogramViewHideTask(HistogramView view) {
            this.view = view;
        }

        @Override
        public void run() {
            view.setVisibility(GONE);
        }
    }
}
