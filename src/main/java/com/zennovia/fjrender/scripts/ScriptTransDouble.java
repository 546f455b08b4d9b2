/*
 * Runs the trans_double kernel over the input allocation into the output, with the image size and
 * the secondary allocation given to the script as globals. The input reaches the kernel only as
 * the forEach input. setSecondaryAllocation writes to the script, so it needs createScript to have
 * run.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

public class ScriptTransDouble extends ScriptTransition {

    private ScriptC_trans_double mScript_Trans_Double;

    public ScriptTransDouble(int width, int height) {
        super(width, height);
    }

    @Override
    public void createScript(RenderScript renderScript) {
        super.createScript(renderScript);
        mScript_Trans_Double = new ScriptC_trans_double(mRs);
        mScript_Trans_Double.set_imageWidth(mWidth);
        mScript_Trans_Double.set_imageHeight(mHeight);
    }

    @Override
    public void run() {
        super.run();

        mScript_Trans_Double.forEach_root(mInputAllocation, mOutputAllocation);
    }

    @Override
    public void setSecondaryAllocation(Allocation secondaryAllocation) {
        super.setSecondaryAllocation(secondaryAllocation);
        // super stores the allocation in ScriptTransition first, and then the same argument is
        // bound to the script's secondary global.
        mScript_Trans_Double.set_secondary(secondaryAllocation);
    }

    @Override
    public void setInputAllocation(Allocation inputAllocation) {
        super.setInputAllocation(inputAllocation);
    }

    @Override
    public void destroy() {
        if (mScript_Trans_Double != null) {
            mScript_Trans_Double.destroy();
            mScript_Trans_Double = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        return mScript_Trans_Double.getKernelID_root();
    }
}
