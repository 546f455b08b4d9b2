/*
 * Cross-fades from the primary allocation to the secondary one over a set number of frames.
 * createScript builds the kernel, passes it the image size and resets the mix level to 0. Each run
 * advances the level by a fixed step, clamps it at 1 and launches the kernel into the output
 * allocation. Duration and frame duration must be set before createScript, because the step is
 * derived from them there. The allocation setters forward to the kernel, so they must be called
 * after createScript.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

public class ScriptTransMix extends ScriptTransition {
    private ScriptC_trans_mix mScript_Trans_Mix;

    private float mMixLevel;
    private float mStep;

    public ScriptTransMix(int width, int height) {
        super(width, height);
    }

    @Override
    public void createScript(RenderScript rs) {
        super.createScript(rs);
        mScript_Trans_Mix = new ScriptC_trans_mix(mRs);
        mScript_Trans_Mix.set_imageWidth(mWidth);
        mScript_Trans_Mix.set_imageHeight(mHeight);
        mMixLevel=0;
        // The step is 1 divided by the frame count, with each frame's duration scaled by 1.2. For
        // example, duration 1000 and frame duration 40 give 1000/48 ≈ 20.8 frames, a step of about
        // 0.048, and a full mix after 21 runs.
        mStep=(float)(1f/((double)mDuration/(mFrameDuration*1.2d)));
    }

    @Override
    public void run() {
        super.run();
        mMixLevel+=mStep;
        // Runs after the end keep the final level instead of overshooting.
        if(mMixLevel>1)
            mMixLevel=1;
        setMixLevel(mMixLevel);
        // The kernel takes only the output; it reads both sources from the globals set by the
        // allocation setters.
        mScript_Trans_Mix.forEach_root(mOutputAllocation);
    }

    /**
     * ** Script specific **
     */
    public void setMixLevel(float mixLevel) {
        mScript_Trans_Mix.set_mix_level(mixLevel);
    }

    @Override
    public void setSecondaryAllocation(Allocation allocation) {
        super.setSecondaryAllocation(allocation);
        mScript_Trans_Mix.set_secondary(allocation);
    }

    @Override
    public void setInputAllocation(Allocation allocation) {
        super.setInputAllocation(allocation);
        mScript_Trans_Mix.set_primary(allocation);
    }

    @Override
    public void destroy() {
        if (mScript_Trans_Mix != null) {
            mScript_Trans_Mix.destroy();
            mScript_Trans_Mix = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        return mScript_Trans_Mix.getKernelID_root();
    }
}
