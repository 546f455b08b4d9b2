/*
 * Blurs the input allocation into the output allocation with the built-in RGBA_8888 blur. The
 * radius is either fixed or, when constant blur is off, pulses over a set number of frames and
 * then stays at 0. A radius of 0 is handled by a plain copy instead of the blur.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptIntrinsicBlur;

public class ScriptBlur extends ScriptBase {
    private final int MAX_RADIUS = 25;
    private ScriptIntrinsicBlur mScript_Blur;
    private int mRadius = MAX_RADIUS;
    private int mTotalIterations = 30;
    private int mIteration = 0;
    private boolean mConstantBlur = true;

    public ScriptBlur(int width, int height) {
        super(width, height);
    }

    @Override
    public void createScript(RenderScript rs) {
        super.createScript(rs);
        mScript_Blur = ScriptIntrinsicBlur.create(mRs, Element.RGBA_8888(mRs));
    }

    private void updateRadius()
    {
        if (!mConstantBlur) {
            if (mIteration < mTotalIterations) {
                mIteration++;
                // The radius follows 25·|sin(2π·i/30)|, truncated to an int. i=7 gives
                // 25·0.9945≈24.86, so 24; i=15 and i=30 give 0, so those frames are copied
                // unblurred. This gives two peaks in 30 frames.
                mRadius = (int) ((float) (MAX_RADIUS) * Math.abs(Math.sin((2 * mIteration * Math.PI) / (double) mTotalIterations)));
            } else {
                mRadius = 0;
            }
        }
    }

    public void setConstantBlur(boolean constantBlur)
    {
        mConstantBlur = constantBlur;
    }

    public boolean getConstantBlur()
    {
        return mConstantBlur;
    }

    public void setRadius(int radius)
    {
        mRadius = radius;
    }

    public int getRadius()
    {
        return mRadius;
    }

    @Override
    public void run() {
        super.run();
        updateRadius();
        // Radius 0 skips the blur and copies the frame, which is also every frame's result once
        // the pulse has ended.
        if (mRadius == 0)
        {
            mOutputAllocation.copyFrom(mInputAllocation);
        }
        else
        {
            mScript_Blur.setRadius(mRadius);
            mScript_Blur.forEach(mOutputAllocation);
        }

    }

    @Override
    public void setInputAllocation(Allocation inputAllocation) {
        super.setInputAllocation(inputAllocation);
        // Needs createScript first; the radius set here is replaced by mRadius on every run.
        mScript_Blur.setInput(mInputAllocation);
        mScript_Blur.setRadius(15.0f);
    }

    @Override
    public void destroy() {
        if (mScript_Blur != null) {
            mScript_Blur.destroy();
            mScript_Blur = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        return mScript_Blur.getKernelID();
    }

}
