package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

/**
 * Stand-in for the class llvm-rs-cc generates from vintage.rs. No .rs source and no
 * RenderScript compiler exist here, so no kernel runs. It has the generated members the
 * wrapper calls: the setters keep the globals' values and the kernel passes each frame
 * through unchanged.
 */
public class ScriptC_vintage extends ScriptC {
    private int mExportVar_width;
    private int mExportVar_height;

    public ScriptC_vintage(RenderScript rs) {
        super(0, rs);
    }

    public void invoke_setSize(int width, int height) {
        mExportVar_width = width;
        mExportVar_height = height;
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        aout.copyFrom(ain);
    }

    /**
     * No compiled kernel to chain into a ScriptGroup.
     */
    public Script.KernelID getKernelID_root() {
        return null;
    }
}
