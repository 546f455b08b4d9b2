package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

/**
 * Stand-in for the class llvm-rs-cc generates from copybitmap.rs. No .rs source and no
 * RenderScript compiler exist here, so no kernel runs. It has the generated members the
 * wrapper calls: the setters keep the globals' values and the kernel passes each frame
 * through unchanged.
 */
public class ScriptC_copybitmap extends ScriptC {
    private Allocation mExportVar_bitmap;
    private float mExportVar_bitmap_weight;

    public ScriptC_copybitmap(RenderScript rs) {
        super(0, rs);
    }

    public synchronized void set_bitmap(Allocation v) {
        mExportVar_bitmap = v;
    }

    public synchronized void set_bitmap_weight(float v) {
        mExportVar_bitmap_weight = v;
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
