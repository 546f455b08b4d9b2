package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

/**
 * Stand-in for the class llvm-rs-cc generates from trans_clock.rs. No .rs source and no
 * RenderScript compiler exist here, so no kernel runs. It has the generated members the
 * wrapper calls: the setters keep the globals' values and the kernel passes each frame
 * through unchanged.
 */
public class ScriptC_trans_clock extends ScriptC {
    private int mExportVar_imageWidth;
    private int mExportVar_imageHeight;
    private float mExportVar_clock_angle;
    private Allocation mExportVar_primary;
    private Allocation mExportVar_secondary;

    public ScriptC_trans_clock(RenderScript rs) {
        super(0, rs);
    }

    public synchronized void set_imageWidth(int v) {
        mExportVar_imageWidth = v;
    }

    public synchronized void set_imageHeight(int v) {
        mExportVar_imageHeight = v;
    }

    public synchronized void set_clock_angle(float v) {
        mExportVar_clock_angle = v;
    }

    public synchronized void set_primary(Allocation v) {
        mExportVar_primary = v;
    }

    public synchronized void set_secondary(Allocation v) {
        mExportVar_secondary = v;
    }

    /**
     * The kernel's own setup; nothing to set up without it.
     */
    public void invoke_initialize() {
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
