/*
 * Per-frame image effect base: it stores the frame size, the RenderScript context and the input
 * and output allocations that subclasses process. Callers construct it, call createScript, set
 * both allocations, call run once per frame and call destroy at the end. Here, run and destroy do
 * nothing and getKernelID returns null.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

public class ScriptBase
{
    protected RenderScript mRs;
    protected int mWidth;
    protected int mHeight;
    /**
     * Number of frames an effect lasts; 0 unless a subclass sets it, as ScriptBrightness does
     * during a fade.
     */
    protected int mFramesDuration = 0;
    protected  Allocation mInputAllocation;
    protected  Allocation mOutputAllocation;

    public ScriptBase(int width, int height)
    {
        mWidth = width;
        mHeight = height;
    }

    public void createScript(RenderScript rs)
    {
        mRs = rs;
    }

    public void run()
    {

    }

    public void finish()
    {
        // Waits for the context's queued work; mRs is null until createScript has run.
        mRs.finish();
    }

    public void destroy()
    {

    }

    public int getFramesDuration()
    {
        return mFramesDuration;
    }

    public Allocation getInputAllocation() {
        return mInputAllocation;
    }

    public void setInputAllocation(Allocation inputAllocation) {
        mInputAllocation = inputAllocation;
    }

    public Allocation getOutputAllocation() {
        return mOutputAllocation;
    }

    public void setOutputAllocation(Allocation outConvertAllocation) {
        mOutputAllocation = outConvertAllocation;
    }

    public Script.KernelID getKernelID() {
        return null;
    }
}
