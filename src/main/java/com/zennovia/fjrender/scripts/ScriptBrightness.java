/*
 * Applies a colour matrix to each frame, scaling RGB by a contrast factor and adding a brightness
 * offset, and can drive that offset through a fade. setFade starts a 70-frame fade and records
 * that length in mFramesDuration. Each run then recomputes the offset from the frame counter,
 * applies the matrix from input to output and advances the counter. Without a fade, run keeps
 * whatever setParams last set.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.Matrix3f;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptIntrinsicColorMatrix;

public class ScriptBrightness extends ScriptBase
{

    public static final int FADE_NONE = 0;
    public static final int FADE_IN = 1;
    public static final int FADE_OUT = 2;
    //Modifies COEF to adjust brightness of fade-in or fade-out
    public static final float COEF = 0.08f;
    private static final int DURATION = 70;
    private ScriptIntrinsicColorMatrix mScript_Brightness;
    private float mContrast;
    private byte mBrightness;
    private float mAdd;
    private Matrix3f mMatrix3f = new Matrix3f();
    private int mFade;
    private short mFadeBrightness;
    private float mMaxBrightness;



    public ScriptBrightness(int width, int height)
    {
        super(width, height);
    }

    public void setFade(int fade)
    {
        mFade = fade;
        if (mFade != FADE_NONE)
            mFadeBrightness = 0;
        mFramesDuration = (fade != FADE_NONE) ? DURATION:0;
        // 70·70·0.08 = 392 is the largest value of the squared term for counter values 0 to 70, so
        // dividing by it keeps the offset between −1 and 0 across the fade.
        mMaxBrightness = DURATION * DURATION * COEF;
    }

    @Override
    public void createScript(RenderScript rs)
    {
        super.createScript(rs);
        mScript_Brightness = ScriptIntrinsicColorMatrix.create(mRs);
        // Parameters set before the script existed are applied now.
        mScript_Brightness.setColorMatrix(mMatrix3f);
        mScript_Brightness.setAdd(mAdd, mAdd, mAdd, mAdd);
    }

    /**
     * Scales R, G and B by contrast with no cross-channel mixing. The same brightness offset is
     * added to all four channels, alpha included. Before createScript they are only kept.
     */
    public void setParams(float contrast, float brightness) {
        mMatrix3f.set(0, 0, contrast);
        mMatrix3f.set(1, 0, 0.0f);
        mMatrix3f.set(2, 0, 0.0f);
        mMatrix3f.set(0, 1, 0.0f);
        mMatrix3f.set(1, 1, contrast);
        mMatrix3f.set(2, 1, 0.0f);
        mMatrix3f.set(0, 2, 0.0f);
        mMatrix3f.set(1, 2, 0.0f);
        mMatrix3f.set(2, 2, contrast);
        mAdd = brightness;
        if (mScript_Brightness != null) {
            mScript_Brightness.setColorMatrix(mMatrix3f);
            mScript_Brightness.setAdd(brightness, brightness, brightness, brightness);
        }
    }

    @Override
    public void run() {
        super.run();
        if (mFade == FADE_IN)
        {
            float fadeGradient = (mFadeBrightness - DURATION);
            // Fade-in: counter 0 gives (−70)²·−0.08/392 = −1 and counter 70 gives 0, so the offset
            // rises from −1 to 0 along a parabola.
            setParams(1.0f, (fadeGradient * fadeGradient * -COEF) / mMaxBrightness);
        }
        else
        if (mFade == FADE_OUT)
        {
            // Fade-out mirrors it: counter 0 gives 0 and counter 70 gives −1.
            setParams(1.0f, (mFadeBrightness * mFadeBrightness * -COEF) / mMaxBrightness);
        }
        mScript_Brightness.forEach(mInputAllocation, mOutputAllocation);
        // The counter stops advancing once it reaches 71, so the last computed offset is held on
        // later frames.
        if (mFadeBrightness <= DURATION)
            mFadeBrightness++;
    }

    @Override
    public void setInputAllocation(Allocation inputAllocation) {
        super.setInputAllocation(inputAllocation);
    }

    @Override
    public void destroy() {
        if (mScript_Brightness != null) {
            mScript_Brightness.destroy();
            mScript_Brightness = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        return mScript_Brightness.getKernelID();
    }

}
