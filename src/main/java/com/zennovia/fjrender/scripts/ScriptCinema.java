/*
 * Runs the cinema kernel as a frame effect. createScript builds the script, passes it the frame
 * height and width and calls its initialize function, and each run applies the root kernel from
 * input to output.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

public class ScriptCinema extends ScriptBase {
    private ScriptC_cinema mScript_Cinema;

    public ScriptCinema(int width, int height)
    {
        super(width, height);
    }

    @Override
    public void createScript(RenderScript rs) {
        super.createScript(rs);
        mScript_Cinema = new ScriptC_cinema(mRs);
        // Size goes in before invoke_initialize so both values are already set when initialize
        // runs.
        mScript_Cinema.set_imageHeight(mHeight);
        mScript_Cinema.set_imageWidth(mWidth);
        mScript_Cinema.invoke_initialize();

    }

    @Override
    public void run()
    {
        super.run();
        mScript_Cinema.forEach_root(mInputAllocation, mOutputAllocation);
    }

    @Override
    public void setInputAllocation(Allocation inputAllocation) {
        super.setInputAllocation(inputAllocation);
    }

    @Override
    public void destroy() {
        if (mScript_Cinema != null) {
            mScript_Cinema.destroy();
            mScript_Cinema = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        return mScript_Cinema.getKernelID_root();
    }

}
