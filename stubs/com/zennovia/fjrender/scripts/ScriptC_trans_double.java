package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

/**
 * Stand-in for the class llvm-rs-cc generates from trans_double.rs. No .rs source and no
 * RenderScript compiler exist here, so no kernel runs. It has the generated members the
 * wrapper calls: the setters keep the globals' values and the kernel passes each frame
 * through unchanged.
 */
public class ScriptC_trans_double extends ScriptC {
    private int mExportVar_imageWidth;
    private int mExportVar_imageHeight;
    private Allocation mExportVar_secondary;

    public ScriptC_trans_double(RenderScript rs) {
        super(0, rs);
    }

    public synchronized void set_imageWidth(int v) {
        mExportVar_imageWidth = v;
    }

    public synchronized void set_imageHeight(int v) {
        mExportVar_imageHeight = v;
    }

    public synchronized void set_secondary(Allocation v) {
        mExportVar_secondary = v;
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
