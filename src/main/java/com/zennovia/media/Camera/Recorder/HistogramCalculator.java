/*
 * Computes a 256-bin brightness histogram of camera preview frames with RenderScript, then derives
 * tonal band totals and a flash suggestion from it. The constructor builds a Surface for the
 * camera. For NV21 or YUV_420_888, frames land in a YUV allocation and are converted to RGBA in
 * mInputAllocation before the histogram runs. For other formats, frames land in mInputAllocation
 * directly. When IO is supported, the inner HistogramTask receives buffer notifications, throttles
 * them, and runs the calculation on the given Handler; otherwise callers drive it through
 * calculate(), and calculations after release() return without work.
 */
package com.zennovia.media.Camera.Recorder;

import android.graphics.ImageFormat;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicHistogram;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;

public class HistogramCalculator {

    private Histogram mHistogram;

    /**
     * RGBA frame the histogram reads, filled either by the camera itself or by the YUV conversion,
     * depending on the format.
     */
    private Allocation mInputAllocation;

    /**
     * Created only for NV21 and YUV_420_888; it receives camera buffers through its Surface and is
     * the conversion's source.
     */
    private Allocation mYuvAllocation;
    /**
     * 256 int bins written by the histogram script and copied out after each run.
     */
    private Allocation mSums;

    private ScriptIntrinsicYuvToRGB mScriptYuvToRGB;
    private ScriptIntrinsicHistogram mScriptHistogram;

    /**
     * Minimum milliseconds between processed frames; at 30 fps (one frame per ~33 ms) roughly one
     * frame in twelve is used.
     */
    private static final long RUN_INTERVAL = 400;
    private int mImageFormat;
    private Surface mSurface;
    private Handler mHandler;
    /**
     * Checked only by HistogramTask when a buffer arrives; calculate() ignores it.
     */
    private boolean mPaused;
    private HistogramTask mHistogramTask;

    private OnHistogramAvailableListener mOnHistogramAvailableListener;

    public HistogramCalculator(RenderScript rs, int width, int height, int imageFormat, boolean isIOSupported, Handler handler) {

        mHandler = handler;
        mImageFormat = imageFormat;
        mSums = Allocation.createSized(rs, Element.I32(rs), 256);

        Type type = Type.createXY(rs, Element.U8_4(rs), width, height);
        // USAGE_IO_INPUT lets the camera write RGBA straight into this allocation; YUV formats
        // write into mYuvAllocation instead, so this one only holds converted pixels.
        if (mImageFormat != ImageFormat.NV21 && mImageFormat != ImageFormat.YUV_420_888) {
            mInputAllocation = Allocation.createTyped(rs, type, Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_INPUT);
        } else {
            mInputAllocation = Allocation.createTyped(rs, type, Allocation.USAGE_SCRIPT);
        }

        if (mImageFormat != ImageFormat.NV21 && mImageFormat != ImageFormat.YUV_420_888) {
            mSurface = mInputAllocation.getSurface();

            if (isIOSupported) {
                mHistogramTask = new HistogramTask(mInputAllocation, rs);
            }
        } else {
            Type.Builder tb = new Type.Builder(rs, Element.createPixel(rs, Element.DataType.UNSIGNED_8, Element.DataKind.PIXEL_YUV));
            tb.setX(width);
            tb.setY(height);
            tb.setYuvFormat(mImageFormat);
            mYuvAllocation = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_INPUT);

            mScriptYuvToRGB = ScriptIntrinsicYuvToRGB.create(rs, Element.YUV(rs));
            mScriptYuvToRGB.setInput(mYuvAllocation);
            mSurface = mYuvAllocation.getSurface();

            if (isIOSupported) {
                mHistogramTask = new HistogramTask(mYuvAllocation, rs);
            }
        }

        mScriptHistogram = ScriptIntrinsicHistogram.create(rs, Element.U8_3(rs));
        mScriptHistogram.setOutput(mSums);

        mHistogram = new Histogram();
        // Pixel count, used as the denominator for the band percentages in calculateMetrics.
        mHistogram.setCount(width * height);
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public Surface getSurface() {
        return mSurface;
    }

    private void calculateMetrics() {
        int max = 0;
        int blackClipping = 0;
        int blacks = 0;
        int shadows = 0;
        int midtones = 0;
        int highlights = 0;
        int whites = 0;
        int highlightClipping = 0;

        // Bands are 0-2 black clipping, then five 50-bin bands (3-52, 53-102, 103-152, 153-202,
        // 203-252), then 253-255 highlight clipping.
        for (int i = 0; i < 256; i++) {
            int v = mHistogram.getSums()[i];
            if (v > max) max = v;

            if (i <= 2)
                blackClipping += v;
            if (i > 2 && i <= 52)
                blacks += v;
            if (i > 52 && i <= 102)
                shadows += v;
            if (i > 102 && i <= 152)
                midtones += v;
            if (i > 152 && i <= 202)
                highlights += v;
            if (i > 202 && i <= 252)
                whites += v;
            if (i > 252)
                highlightClipping += v;
        }

        mHistogram.setShadowClipping(blackClipping);
        mHistogram.setBlacks(blacks);
        mHistogram.setShadows(shadows);
        mHistogram.setMidtones(midtones);
        mHistogram.setHighlights(highlights);
        mHistogram.setWhites(whites);
        mHistogram.setHighlightClipping(highlightClipping);
        mHistogram.setMax(max);

        int bright = mHistogram.getCount();
        // Integer percentages of all pixels, truncated; e.g. 1920x1080 has 2073600 pixels, so
        // 800000 midtone pixels give 80000000 / 2073600 = 38.
        int midtoneBrightness = midtones * 100 / bright;
        int highlightsBrightness = highlights * 100 / bright;
        int whiteBrightness = whites * 100 / bright;
        int highlightClippingBrightness = highlightClipping * 100 / bright;

        // Flash is suggested only when midtones, highlights and whites are all below their limits;
        // 38, 20 and 3 percent give ON, and any one at or above its limit gives OFF.
        if (midtoneBrightness < 45 && highlightsBrightness < 25 && whiteBrightness < 5) {
            mHistogram.setFlashPrediction(Histogram.FlashPrediction.ON);
        } else {
            mHistogram.setFlashPrediction(Histogram.FlashPrediction.OFF);
        }
    }

    private synchronized void doCalculate() {
        // release() nulls the script under the same lock, so a run posted before release becomes a
        // no-op.
        if (mScriptHistogram == null)
            return;
        // Converts the latest YUV buffer into the RGBA input before histogramming.
        if (mImageFormat == ImageFormat.NV21 || mImageFormat == ImageFormat.YUV_420_888)
            mScriptYuvToRGB.forEach(mInputAllocation);
        mScriptHistogram.forEach_Dot(mInputAllocation);
        mSums.copyTo(mHistogram.getSums());
        calculateMetrics();
        // max is zero only when every bin is empty, so listeners never get an empty result; the
        // same Histogram object is reused and overwritten by the next run.
        if (mOnHistogramAvailableListener != null && mHistogram != null && mHistogram.getMax() > 0) {
            mOnHistogramAvailableListener.onHistogramAvailable(mHistogram);
        }
    }

    /**
     * Manual trigger for when no HistogramTask exists; it processes whatever frame the allocations
     * currently hold, on the caller's thread.
     */
    public synchronized void calculate() {
        doCalculate();
    }

    /**
     * Returns null after release().
     */
    public Histogram getHistogram() {
        return mHistogram;
    }

    public synchronized void release() {
        if (mScriptHistogram != null) {
            mScriptHistogram.destroy();
            mScriptHistogram = null;
        }

        // Without a YUV allocation the task was built on mInputAllocation and destroys it itself,
        // so this flag prevents a second destroy; in the YUV case the task destroys mYuvAllocation
        // instead.
        boolean inputOwnedByTask = mHistogramTask != null && mYuvAllocation == null;
        if (mHistogramTask != null) {
            mHistogramTask.release();
            mHistogramTask = null;
        }

        if (mInputAllocation != null) {
            if (!inputOwnedByTask)
                mInputAllocation.destroy();
            mInputAllocation = null;
        }

        if (mScriptYuvToRGB != null) {
            mScriptYuvToRGB.destroy();
            mScriptYuvToRGB = null;
        }

        if (mSums != null) {
            mSums.destroy();
            mSums = null;
        }

        mHistogram = null;
        mOnHistogramAvailableListener = null;

    }

    public void setListener(OnHistogramAvailableListener onDistanceProgressListener) {
        mOnHistogramAvailableListener = onDistanceProgressListener;
    }

    /**
     * Called while the calculator's lock is held, on the Handler thread for task-driven frames or
     * on the calculate() caller's thread.
     */
    public interface OnHistogramAvailableListener {
        void onHistogramAvailable(Histogram histogram);
    }

    /**
     * Bridges buffer arrivals on the input allocation to calculations on mHandler; mPendingFrames
     * counts accepted buffers not yet consumed.
     */
    class HistogramTask implements Runnable, Allocation.OnBufferAvailableListener {
        private RenderScript renderScript;
        private Allocation inputAllocation;
        private int mPendingFrames = 0;
        private long mLastRun;

        public HistogramTask(
                Allocation a,
                RenderScript rs) {
            renderScript = rs;
            inputAllocation = a;
            inputAllocation.setOnBufferAvailableListener(this);
        }

        public void release() {
            synchronized (this) {
                inputAllocation.setOnBufferAvailableListener(null);
                // Drops any queued run before the allocation goes away; finish() waits for queued
                // RenderScript work before the destroy.
                mHandler.removeCallbacks(this);

                renderScript.finish();
                inputAllocation.destroy();
            }
        }

        @Override
        public void onBufferAvailable(Allocation a) {
            synchronized (this) {
                long ts = System.currentTimeMillis();
                // mLastRun starts at 0, so the first frame passes; each rejected buffer is still
                // consumed with ioReceive so the queue keeps moving.
                if (ts >= mLastRun + RUN_INTERVAL && !mPaused) {
                    mLastRun = ts;
                    ++mPendingFrames;
                    mHandler.post(this);
                } else {
                    // Discard frame
                    inputAllocation.ioReceive();
                }
            }
        }

        @Override
        public void run() {
            int pendingFrames = 0;
            synchronized (this) {
                // Takes and resets the count under the lock, and drops duplicate posts, since this
                // run consumes all counted buffers.
                pendingFrames = mPendingFrames;
                mPendingFrames = 0;
                mHandler.removeCallbacks(this);
            }
            // Discard frames
            for (int i = 0; i < pendingFrames; i++) {
                // One ioReceive per counted buffer leaves the newest one latched in the allocation
                // for doCalculate.
                inputAllocation.ioReceive();
            }
            doCalculate();
        }
    }
}
