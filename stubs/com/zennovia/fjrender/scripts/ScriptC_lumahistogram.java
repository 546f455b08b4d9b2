package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

/**
 * Stand-in for the class llvm-rs-cc generates from lumahistogram.rs. No .rs source and no
 * RenderScript compiler exist here, so no kernel runs. It has the generated members the
 * wrapper calls: the setters keep the globals' values and the kernel passes each frame
 * through unchanged.
 */
public class ScriptC_lumahistogram extends ScriptC {
    private short mExportVar_bins;
    private int mExportVar_norm_adjust;
    private Script mExportVar_gScript;
    private Allocation mExportVar_histogram;

    public ScriptC_lumahistogram(RenderScript rs) {
        super(0, rs);
    }

    public synchronized void set_bins(short v) {
        mExportVar_bins = v;
    }

    public synchronized void set_norm_adjust(int v) {
        mExportVar_norm_adjust = v;
    }

    public synchronized void set_gScript(Script v) {
        mExportVar_gScript = v;
    }

    public void bind_histogram(Allocation v) {
        mExportVar_histogram = v;
    }

    /**
     * The histogram is not counted without the kernel; the frame passes through.
     */
    public void invoke_compute(Allocation ain, Allocation aout) {
        aout.copyFrom(ain);
    }

    /**
     * No compiled kernel to chain into a ScriptGroup.
     */
    public Script.KernelID getKernelID_root() {
        return null;
    }
}
