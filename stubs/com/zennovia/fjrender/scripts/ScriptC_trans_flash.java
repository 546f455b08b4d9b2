package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

/**
 * Stand-in for the class llvm-rs-cc generates from trans_flash.rs. No .rs source and no
 * RenderScript compiler exist here, so no kernel runs. It has the generated members the
 * wrapper calls: the setters keep the globals' values and the kernel passes each frame
 * through unchanged.
 */
public class ScriptC_trans_flash extends ScriptC {
    private int mExportVar_use_primary;
    private short mExportVar_flash_level;
    private Allocation mExportVar_primary;
    private Allocation mExportVar_secondary;

    public ScriptC_trans_flash(RenderScript rs) {
        super(0, rs);
    }

    public synchronized void set_use_primary(int v) {
        mExportVar_use_primary = v;
    }

    public synchronized void set_flash_level(short v) {
        mExportVar_flash_level = v;
    }

    public synchronized void set_primary(Allocation v) {
        mExportVar_primary = v;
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
