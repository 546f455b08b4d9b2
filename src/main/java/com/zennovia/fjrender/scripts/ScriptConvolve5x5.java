package com.zennovia.fjrender.scripts;

import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptIntrinsicConvolve5x5;

/**
 * Runs a 5x5 convolution on U8_4 pixels with ScriptIntrinsicConvolve5x5, the 5x5 counterpart of
 * ScriptConvolve3x3. The kernel is a row-major array of 25 values.
 */
public class ScriptConvolve5x5 extends ScriptBase {

    /**
     * Edge detection, as ScriptConvolve3x3's default: 24 x 1 around a centre of -23, summing to
     * 1 so flat regions keep their value.
     */
    static private final float EDGE_COEF[] = {
            1.f, 1.f,   1.f, 1.f, 1.f,
            1.f, 1.f,   1.f, 1.f, 1.f,
            1.f, 1.f, -23.f, 1.f, 1.f,
            1.f, 1.f,   1.f, 1.f, 1.f,
            1.f, 1.f,   1.f, 1.f, 1.f};

    private ScriptIntrinsicConvolve5x5 mScript_Convolve;

    public ScriptConvolve5x5(int width, int height) {
        super(width, height);
    }

    @Override
    public void createScript(RenderScript renderScript) {
        super.createScript(renderScript);
        mScript_Convolve = ScriptIntrinsicConvolve5x5.create(mRs, Element.U8_4(mRs));
        mScript_Convolve.setCoefficients(EDGE_COEF);
    }

    @Override
    public void run() {
        super.run();
        // As in the 3x3 script, the input is rebound on every run to pick up a replaced one.
        mScript_Convolve.setInput(mInputAllocation);
        mScript_Convolve.forEach(mOutputAllocation);
    }

    @Override
    public void destroy() {
        if (mScript_Convolve != null) {
            mScript_Convolve.destroy();
            mScript_Convolve = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        return mScript_Convolve.getKernelID();
    }
}
