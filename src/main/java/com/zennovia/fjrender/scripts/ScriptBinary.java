/*
 * Applies the binary kernel as a frame effect: createScript builds the script and calls its
 * initialize function once, and run launches the root kernel from the input allocation to the
 * output allocation.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

public class ScriptBinary extends ScriptBase {
    private ScriptC_binary mScript_Binary;

    public ScriptBinary(int width, int height) {
        super(width, height);
    }

    @Override
    public void createScript(RenderScript rs) {
        super.createScript(rs);
        mScript_Binary = new ScriptC_binary(mRs);
        mScript_Binary.invoke_initialize();
    }

    @Override
    public void run() {
        super.run();
        mScript_Binary.forEach_root(mInputAllocation, mOutputAllocation);
    }

    @Override
    public void setInputAllocation(Allocation inputAllocation) {
        super.setInputAllocation(inputAllocation);
    }

    @Override
    public void destroy() {
        if (mScript_Binary != null) {
            mScript_Binary.destroy();
            mScript_Binary = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        // Valid only after createScript, because the script field is null before it.
        return mScript_Binary.getKernelID_root();
    }
}
