/*
 * Applies the oldmovie filter kernel from mInputAllocation to mOutputAllocation. The script is
 * given the image size and the input as its RGBABuffer global. Each run calls update_state first
 * and then the filter kernel. setInputAllocation rebinds the global, so it needs createScript to
 * have run.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

public class ScriptOldMovie extends ScriptBase {

    private ScriptC_oldmovie mScript_OldMovie;

    public ScriptOldMovie(int width, int height) {
        super(width, height);
    }

    @Override
    public void createScript(RenderScript renderScript) {
        super.createScript(renderScript);
        mScript_OldMovie = new ScriptC_oldmovie(mRs);
        mScript_OldMovie.set_imageHeight(mHeight);
        mScript_OldMovie.set_imageWidth(mWidth);
        // Binds whatever input is set at this point; setInputAllocation rebinds it later.
        mScript_OldMovie.set_RGBABuffer(mInputAllocation);
    }

    @Override
    public void run() {
        super.run();

        // Called once per frame before the kernel, so each pass sees freshly updated script state.
        mScript_OldMovie.invoke_update_state();
        mScript_OldMovie.forEach_filter(mInputAllocation, mOutputAllocation);
    }

    @Override
    public void setInputAllocation(Allocation inputAllocation) {
        super.setInputAllocation(inputAllocation);
        mScript_OldMovie.set_RGBABuffer(mInputAllocation);
    }

    @Override
    public void destroy() {
        if (mScript_OldMovie != null) {
            mScript_OldMovie.destroy();
            mScript_OldMovie = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        return mScript_OldMovie.getKernelID_filter();
    }
}
