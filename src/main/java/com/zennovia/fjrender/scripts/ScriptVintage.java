/*
 * Runs a single per-pixel kernel from the input allocation to the output allocation. createScript
 * builds the kernel and hands it the image size through one invoked function. run launches it, and
 * destroy releases it before the base class cleans up.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

public class ScriptVintage extends ScriptBase {
    private ScriptC_vintage mScript_Vintage;


    public ScriptVintage(int width, int height) {
        super(width, height);
    }

    @Override
    public void createScript(RenderScript rs) {
        super.createScript(rs);
        mScript_Vintage = new ScriptC_vintage(mRs);
        // The size is passed through a single invoke call rather than the separate width and
        // height globals the transition kernels use.
        mScript_Vintage.invoke_setSize(mWidth, mHeight);
    }

    @Override
    public void run() {
        super.run();
        mScript_Vintage.forEach_root(mInputAllocation, mOutputAllocation);
    }

    @Override
    public void setInputAllocation(Allocation allocation) {
        // Only the base class stores the input; the kernel receives it as a forEach argument, so
        // no script global needs setting.
        super.setInputAllocation(allocation);
    }

    @Override
    public void destroy() {
        if (mScript_Vintage != null) {
            mScript_Vintage.destroy();
            mScript_Vintage = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        return mScript_Vintage.getKernelID_root();
    }
}
