/*
 * Java binding for the trans_mix RenderScript kernel. The constructor loads the kernel's 32- and
 * 64-bit bitcode, and five exported globals are set by index before the root kernel is launched:
 * two allocations, the image width and height, and a float mix level. Each setter pushes its value
 * into the script and keeps a Java copy for the matching getter, so getters never read back from
 * the script. The getFieldID and getKernelID methods give handles for use in a script group.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_trans_mix extends ScriptC {
    private static final String __rs_resource_name = "trans_mix";

    private static final int mExportForEachIdx_root = 0;
    private static final int mExportVarIdx_primary = 0;
    private Allocation mExportVar_primary;
    private static final int mExportVarIdx_secondary = 1;
    private Allocation mExportVar_secondary;
    private static final int mExportVarIdx_imageWidth = 2;
    private int mExportVar_imageWidth;
    private static final int mExportVarIdx_imageHeight = 3;
    private int mExportVar_imageHeight;
    private static final int mExportVarIdx_mix_level = 4;
    private float mExportVar_mix_level;
    private Element __ALLOCATION;
    private Element __I32;
    private Element __F32;
    private Element __U8_4;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_I32;

    private FieldPacker __rs_fp_F32;

    public ScriptC_trans_mix(RenderScript rs) {
        super(rs, "trans_mix", trans_mixBitCode.getBitCode32(), trans_mixBitCode.getBitCode64());
        __ALLOCATION = Element.ALLOCATION(rs);
        __I32 = Element.I32(rs);
        __F32 = Element.F32(rs);
        // Elements kept for type checks; of these, only the U8_4 one is checked, in forEach_root.
        __U8_4 = Element.U8_4(rs);
    }

    /**
     * Synchronized so the value sent to the script and the cached copy change together under this
     * object's lock; the getter below is not synchronized.
     */
    public synchronized void set_primary(Allocation v) {
        setVar(mExportVarIdx_primary, v);
        mExportVar_primary = v;
    }

    public Allocation get_primary() {
        return mExportVar_primary;
    }

    public Script.FieldID getFieldID_primary() {
        return createFieldID(mExportVarIdx_primary, null);
    }

    public synchronized void set_secondary(Allocation v) {
        setVar(mExportVarIdx_secondary, v);
        mExportVar_secondary = v;
    }

    public Allocation get_secondary() {
        return mExportVar_secondary;
    }

    public Script.FieldID getFieldID_secondary() {
        return createFieldID(mExportVarIdx_secondary, null);
    }

    public synchronized void set_imageWidth(int v) {
        setVar(mExportVarIdx_imageWidth, v);
        mExportVar_imageWidth = v;
    }

    public int get_imageWidth() {
        return mExportVar_imageWidth;
    }

    public Script.FieldID getFieldID_imageWidth() {
        return createFieldID(mExportVarIdx_imageWidth, null);
    }

    public synchronized void set_imageHeight(int v) {
        setVar(mExportVarIdx_imageHeight, v);
        mExportVar_imageHeight = v;
    }

    public int get_imageHeight() {
        return mExportVar_imageHeight;
    }

    public Script.FieldID getFieldID_imageHeight() {
        return createFieldID(mExportVarIdx_imageHeight, null);
    }

    public synchronized void set_mix_level(float v) {
        setVar(mExportVarIdx_mix_level, v);
        mExportVar_mix_level = v;
    }

    public float get_mix_level() {
        return mExportVar_mix_level;
    }

    public Script.FieldID getFieldID_mix_level() {
        return createFieldID(mExportVarIdx_mix_level, null);
    }

    public Script.KernelID getKernelID_root() {
        return createKernelID(mExportForEachIdx_root, 30, null, null);
    }

    /**
     * Runs over the whole output with default launch options.
     */
    public void forEach_root(Allocation aout) {
        forEach_root(aout, null);
    }

    /**
     * Rejects an output whose element is not compatible with U8_4, four unsigned bytes per cell,
     * before anything is launched.
     */
    public void forEach_root(Allocation aout, Script.LaunchOptions sc) {
        // check aout

        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // No input allocation is passed, so the kernel receives only the output cells, and
        // anything else it reads must be set through the exported globals beforehand.
        forEach(mExportForEachIdx_root, (Allocation) null, aout, null, sc);
    }

}
