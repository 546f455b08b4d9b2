/*
 * Runs the embossing kernel from mInputAllocation into mOutputAllocation. Each run binds the input
 * to the script's in global and also passes it as the forEach input. This keeps the global in step
 * with any allocation swapped in through setInputAllocation. createScript must come before run.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

public class ScriptEmbossing extends ScriptBase {

    private ScriptC_embossing mScript_Embossing;

    public ScriptEmbossing(int width, int height) {
        super(width, height);
    }

    @Override
    public void createScript(RenderScript renderScript) {
        super.createScript(renderScript);
        mScript_Embossing = new ScriptC_embossing(mRs);
    }

    @Override
    public void run() {
        super.run();

        mScript_Embossing.set_in(mInputAllocation);

        mScript_Embossing.forEach_root(mInputAllocation, mOutputAllocation);
    }

    @Override
    public void setInputAllocation(Allocation inputAllocation) {
        super.setInputAllocation(inputAllocation);
    }

    @Override
    public void destroy() {
        if (mScript_Embossing != null) {
            mScript_Embossing.destroy();
            mScript_Embossing = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        // Returns the root kernel, the same one that run launches.
        return mScript_Embossing.getKernelID_root();
    }
}
