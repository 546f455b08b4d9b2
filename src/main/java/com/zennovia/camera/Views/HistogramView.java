package com.zennovia.camera.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zennovia.base.listeners.CameraInfoListener;
import com.zennovia.base.util.DimenUtil;
import com.zennovia.camera.Layouts.RotatableLayout;
import com.zennovia.camera.R;
import com.zennovia.media.processing.histogram.Histogram;

/**
 * Draws the histogram as one vertical line per bin over a rounded translucent background. It
 * starts hidden, and showControl and hideControl post tasks instead of changing visibility
 * directly.
 */
public class HistogramView extends ImageView implements CameraInfoListener {

    public static final String TAG = HistogramView.class.getSimpleName();
    Rect clipRect;
    private Paint backgroundPaint;
    private Paint linePaint;
    private Paint textPaint;

    /**
     * Used both as the inset on every side and as the background corner radius.
     */
    private final int padding = DimenUtil.dpToPx(getContext(), 4);
    private volatile Histogram histogram;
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
        backgroundPaint.setStrokeWidth(DimenUtil.dpToPx(getContext(), 1));
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setStrokeJoin(Paint.Join.ROUND);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);
        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(android.R.color.holo_orange_light));
        linePaint.setStrokeWidth(DimenUtil.dpToPx(getContext(), 1));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(android.R.color.white));
        textPaint.setStrokeWidth(DimenUtil.dpToPx(getContext(), 1));
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DimenUtil.dpToPx(getContext(), 14));
        textPaint.setElegantTextHeight(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Does nothing while the view is not VISIBLE, so a mirrored flag passed during that time is
     * dropped until the next call made while shown.
     */
    public void rotateParent(int orientation, boolean mirrored) {
        if (getVisibility() == VISIBLE) {
            this.mirrored = mirrored;
            ((RotatableLayout) getParent()).setPivotPoint(new Point((int) (getX() + getHeight() / 2), (int) (getY() + getHeight() / 2)));
            ((RotatableLayout) getParent()).setRotation(orientation);
            invalidate();
        }
    }

    public void setClipRect(Rect rect, int i) {
        clipRect = rect;
    }

    /**
     * Uses postInvalidate so it can be called from a non-UI thread, which is also why the field is
     * volatile.
     */
    public void setHistogram(Histogram histogram) {
        this.histogram = histogram;
        postInvalidate();
    }

    @Override
    public void showControl(boolean visible) {
        post(new HistogramViewShowTask(this));
    }

    @Override
    public void hideControl(boolean enabled) {
        post(new HistogramViewHideTask(this));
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
        // Until a histogram is set, nothing is drawn, not even the background.
        if (histogram != null) {
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), padding, padding, backgroundPaint);
            int[] binsData = histogram.getBins();
            // Must be greater than zero, because bar heights use int division and a zero maximum
            // throws ArithmeticException. An empty bins array draws only the background.
            int maxValue = histogram.getMaxValue();
            float x;
            float y;
            int width = getWidth();
            int height = getHeight();
            int w = width - 2 * padding;
            int h = height - 2 * padding;
            if (!mirrored) {
                // All arithmetic here is int. With w = 200 and 64 bins, bin 0 sits 3 px in from
                // the left padding and bin 63 sits at 200 px. With h = 100, a bin of 50 against a
                // maximum of 200 gives a 25 px bar.
                for (int i = 0; i < binsData.length; i++) {
                    x = (i + 1) * w / binsData.length + padding;
                    y = height - padding - binsData[i] * h / maxValue;
                    canvas.drawLine(x, height - padding, x, y, linePaint);
                }
            } else {
                // Mirroring flips both axes: bins run right to left and bars hang down from the
                // top padding.
                for (int i = 0; i < binsData.length; i++) {
                    x = width - padding - (i + 1) * w / binsData.length;
                    y = binsData[i] * h / maxValue + padding;
                    canvas.drawLine(x, y, x, padding, linePaint);
                }
            }
        }
    }
}
