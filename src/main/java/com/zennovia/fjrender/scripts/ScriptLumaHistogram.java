/*
 * Builds a luma histogram of the input through the lumahistogram script and copies the counts back
 * to Java. setBins and setNormAdjust store values that only createScript reads. createScript sizes
 * the Java array and a matching I32 allocation, binds that allocation to the script and passes the
 * script its own handle. run invokes compute on the input and output, and finish copies the counts
 * into the array that getHistogram returns.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;

public class ScriptLumaHistogram extends ScriptBase {
    private static final int MAX_BINS = 256;
    private static final int MIN_BINS = 16;

    private Allocation mAllocHistogram;
    private int[] mHistogram;
    private ScriptC_lumahistogram mScript_lumahistogram;
    private int mBins = MAX_BINS;
    private int mNormAdjust = 0;

    public ScriptLumaHistogram(int width, int height) {
        super(width, height);
    }

    public int[] getHistogram() {
        return mHistogram;
    }

    /**
     * Accepts 16 to 256 bins. A value outside that range throws and leaves mBins unchanged.
     */
    public void setBins(int bins) {
        if (bins < MIN_BINS || bins > MAX_BINS) {
            throw new RuntimeException("bins should be between " + MIN_BINS + " and " + MAX_BINS);
        }
        mBins = bins;
    }

    public void setNormAdjust(int normAdjust) {
        mNormAdjust = normAdjust;
    }

    @Override
    public void createScript(RenderScript renderScript) {
        super.createScript(renderScript);

        mHistogram = new int[mBins];
        mAllocHistogram = Allocation.createSized(mRs, Element.I32(mRs), mHistogram.length);
        mScript_lumahistogram = new ScriptC_lumahistogram(mRs);
        // The cast to short is exact, because the length is at most 256.
        mScript_lumahistogram.set_bins((short) mHistogram.length);
        mScript_lumahistogram.set_norm_adjust(mNormAdjust);
        mScript_lumahistogram.bind_histogram(mAllocHistogram);
        mScript_lumahistogram.set_gScript(mScript_lumahistogram);
    }

    @Override
    public void run() {
        super.run();
        mScript_lumahistogram.invoke_compute(mInputAllocation, mOutputAllocation);
    }

    @Override
    public void finish() {
        super.finish();
        // getHistogram returns this same array, so its contents change on every finish.
        mAllocHistogram.copyTo(mHistogram);
    }

    @Override
    public void setInputAllocation(Allocation inputAllocation) {
        super.setInputAllocation(inputAllocation);
    }

    @Override
    public void destroy() {
        if (mScript_lumahistogram != null) {
            mScript_lumahistogram.destroy();
            mScript_lumahistogram = null;
        }
        if (mAllocHistogram != null) {
            mAllocHistogram.destroy();
            mAllocHistogram = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        // Returns the root kernel, although run works through invoke_compute instead.
        return mScript_lumahistogram.getKernelID_root();
    }
}
