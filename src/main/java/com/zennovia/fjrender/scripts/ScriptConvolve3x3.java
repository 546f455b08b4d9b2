/*
 * Runs a 3x3 convolution over 8-bit RGBA pixels with the RenderScript convolve intrinsic, using
 * kernels taken from fixed coefficient tables. createScript creates the intrinsic and loads the
 * Edge kernel. setType and setCoefficients must come after it, because both write to the
 * intrinsic. run binds mInputAllocation as the source and fills mOutputAllocation.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptIntrinsicConvolve3x3;

public class ScriptConvolve3x3 extends ScriptBase {

    public static enum ConvolveType {
        Blur,
        MotionBlur,
        Sharpen,
        Emboss,
        Edge
    }

    /**
     * Every table is a row-major 3x3 that sums to 1, so a flat area keeps its color. Edge is 8 - 7
     * and Sharpen is 5 - 4, and in Emboss the opposite entries cancel, leaving the centre 1.
     */
    static private final float BV = 1/9.0f;
    static private final float MBV = 1/3.0f;
    static private final float UNITY_COEF[] = {
            0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f };
    static private final float EMBOSS_COEF[] = {
            -2.0f, -1.0f,  0.0f,
            -1.0f,  1.0f,  1.0f,
            0.0f,  1.0f,  2.0f };
    static private final float BLUR_COEF[] = {
            BV, BV, BV,
            BV, BV, BV,
            BV, BV, BV};
    /**
     * Averages each pixel with its upper-left and lower-right neighbours, which blurs along one
     * diagonal.
     */
    static private final float MOTION_BLUR_COEF[] = {
            MBV, 0.0f, 0.0f,
            0.0f, MBV, 0.0f,
            0.0f, 0.0f, MBV};
    static private final float SHARPEN_COEF[] = {
            0.0f, -1.f,  0.0f,
            -1.f,  5.f, -1.f,
            0.0f, -1.f,  0.0f};

    static private final float EDGE_COEF[] = {
            1.f,  1.f,  1.f,
            1.f, -7.f,  1.f,
            1.f,  1.f,  1.f};

    private ScriptIntrinsicConvolve3x3 mScript_Convolve;

    private ConvolveType mConvolveType;

    private float mCoefficients[];

    public ScriptConvolve3x3(int width, int height) {
        super(width, height);
    }

    @Override
    public void createScript(RenderScript renderScript) {
        super.createScript(renderScript);
        // The U8_4 element means the input and output allocations must have four 8-bit channels.
        mScript_Convolve = ScriptIntrinsicConvolve3x3.create(mRs, Element.U8_4(mRs));

        setType(ConvolveType.Edge);
    }

    /**
     * Keeps a reference to the array passed in, so the static tables chosen by setType are shared
     * by every instance.
     */
    public void setCoefficients(float[] coefficients) {
        mCoefficients = coefficients;
        mScript_Convolve.setCoefficients(mCoefficients);
    }

    public void setType(ConvolveType type) {
        mConvolveType = type;
        switch (mConvolveType) {
            case Emboss:
                setCoefficients(EMBOSS_COEF);
                break;
            case Blur:
                setCoefficients(BLUR_COEF);
                break;
            case MotionBlur:
                setCoefficients(MOTION_BLUR_COEF);
                break;
            case Sharpen:
                setCoefficients(SHARPEN_COEF);
                break;
            case Edge:
                setCoefficients(EDGE_COEF);
                break;
            default:
                // The identity kernel leaves each pixel unchanged.
                setCoefficients(UNITY_COEF);
                break;
        }
    }

    @Override
    public void run() {
        super.run();

        // The intrinsic reads neighbouring pixels from the allocation given to setInput rather
        // than from forEach. Rebinding before each pass picks up any allocation swapped in through
        // setInputAllocation.
        mScript_Convolve.setInput(mInputAllocation);
        mScript_Convolve.forEach(mOutputAllocation);
    }

    @Override
    public void setInputAllocation(Allocation inputAllocation) {
        super.setInputAllocation(inputAllocation);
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
