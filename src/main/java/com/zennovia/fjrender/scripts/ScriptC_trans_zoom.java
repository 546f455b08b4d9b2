/*
 * Java binding for the trans_zoom RenderScript kernel, shaped like the trans_mix binding but with
 * six exported globals at indexes 0 to 5: the primary and secondary allocations, width, height, a
 * ratio and a mix level. Callers set these before launching the root kernel, whose only allocation
 * argument is the U8_4 output. Setters write through to the script and cache the value. Getters
 * return only that cache, so a getter called before its setter returns null or 0.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_trans_zoom extends ScriptC {
    private static final String __rs_resource_name = "trans_zoom";

    private static final int mExportForEachIdx_root = 0;
    private static final int mExportVarIdx_primary = 0;
    private Allocation mExportVar_primary;
    private static final int mExportVarIdx_secondary = 1;
    private Allocation mExportVar_secondary;
    private static final int mExportVarIdx_imageWidth = 2;
    private int mExportVar_imageWidth;
    private static final int mExportVarIdx_imageHeight = 3;
    private int mExportVar_imageHeight;
    /**
     * setVar addresses globals by these indexes, so each one must match the script's export order;
     * adding ratio at 4 moves mix_level to 5.
     */
    private static final int mExportVarIdx_ratio = 4;
    private float mExportVar_ratio;
    private static final int mExportVarIdx_mix_level = 5;
    private float mExportVar_mix_level;
    private Element __ALLOCATION;
    private Element __I32;
    private Element __F32;
    private Element __U8_4;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_I32;

    private FieldPacker __rs_fp_F32;

    public ScriptC_trans_zoom(RenderScript rs) {
        super(rs, "trans_zoom", trans_zoomBitCode.getBitCode32(), trans_zoomBitCode.getBitCode64());
        __ALLOCATION = Element.ALLOCATION(rs);
        __I32 = Element.I32(rs);
        __F32 = Element.F32(rs);
        __U8_4 = Element.U8_4(rs);
    }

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

    /**
     * Synchronized so the script's ratio and the cached copy are updated as one step.
     */
    public synchronized void set_ratio(float v) {
        setVar(mExportVarIdx_ratio, v);
        mExportVar_ratio = v;
    }

    public float get_ratio() {
        return mExportVar_ratio;
    }

    public Script.FieldID getFieldID_ratio() {
        return createFieldID(mExportVarIdx_ratio, null);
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

    /**
     * Handle for the root kernel, used to place it in a script group.
     */
    public Script.KernelID getKernelID_root() {
        return createKernelID(mExportForEachIdx_root, 30, null, null);
    }

    public void forEach_root(Allocation aout) {
        forEach_root(aout, null);
    }

    /**
     * Throws RSRuntimeException if the output's element is not U8_4-compatible; sc may be null to
     * cover the whole allocation.
     */
    public void forEach_root(Allocation aout, Script.LaunchOptions sc) {
        // check aout

        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // With a null input, the kernel has no per-cell input allocation. The primary and
        // secondary allocations reach it only as globals, so they must be set before this call if
        // the kernel is to see them.
        forEach(mExportForEachIdx_root, (Allocation) null, aout, null, sc);
    }

}
