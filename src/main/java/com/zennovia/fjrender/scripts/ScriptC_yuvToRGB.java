/*
 * Java binding for the yuvtorgb script. It loads the script's bitcode, exposes an allocation
 * global gIn and the integer globals width, height and frameSize through setVar, and binds a
 * second allocation as data through bindAllocation. It then launches the kernel exported at index
 * 1, yuvToRgb, into a U8_4 output. As in the other bindings, setters and bind_data keep a Java
 * copy for the getters to return.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_yuvToRGB extends ScriptC {
    private static final String __rs_resource_name = "yuvtorgb";

    /**
     * Both the launch and the kernel-ID call use index 1, so this constant has to match the
     * kernel's slot in the script.
     */
    private static final int mExportForEachIdx_yuvToRgb = 1;
    private static final int mExportVarIdx_gIn = 0;
    private Allocation mExportVar_gIn;
    private static final int mExportVarIdx_width = 1;
    private int mExportVar_width;
    private static final int mExportVarIdx_height = 2;
    private int mExportVar_height;
    private static final int mExportVarIdx_frameSize = 3;
    private int mExportVar_frameSize;
    private static final int mExportVarIdx_data = 4;
    private Allocation mExportVar_data;
    private Element __ALLOCATION;
    private Element __I32;
    private Element __U8_4;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_I32;

    public ScriptC_yuvToRGB(RenderScript rs) {
        super(rs, "yuvtorgb", yuvToRGBBitCode.getBitCode32(), yuvToRGBBitCode.getBitCode64());
        __ALLOCATION = Element.ALLOCATION(rs);
        __I32 = Element.I32(rs);
        __U8_4 = Element.U8_4(rs);
    }

    public synchronized void set_gIn(Allocation v) {
        setVar(mExportVarIdx_gIn, v);
        mExportVar_gIn = v;
    }

    public Allocation get_gIn() {
        return mExportVar_gIn;
    }

    public Script.FieldID getFieldID_gIn() {
        return createFieldID(mExportVarIdx_gIn, null);
    }

    public synchronized void set_width(int v) {
        setVar(mExportVarIdx_width, v);
        mExportVar_width = v;
    }

    public int get_width() {
        return mExportVar_width;
    }

    public Script.FieldID getFieldID_width() {
        return createFieldID(mExportVarIdx_width, null);
    }

    public synchronized void set_height(int v) {
        setVar(mExportVarIdx_height, v);
        mExportVar_height = v;
    }

    public int get_height() {
        return mExportVar_height;
    }

    public Script.FieldID getFieldID_height() {
        return createFieldID(mExportVarIdx_height, null);
    }

    /**
     * frameSize is stored exactly as given; nothing here derives it from width and height.
     */
    public synchronized void set_frameSize(int v) {
        setVar(mExportVarIdx_frameSize, v);
        mExportVar_frameSize = v;
    }

    public int get_frameSize() {
        return mExportVar_frameSize;
    }

    public Script.FieldID getFieldID_frameSize() {
        return createFieldID(mExportVarIdx_frameSize, null);
    }

    /**
     * Attaches the allocation to the script's data global with bindAllocation rather than setVar;
     * a null argument goes to the same call and is cached as null.
     */
    public void bind_data(Allocation v) {
        mExportVar_data = v;
        if (v == null) bindAllocation(null, mExportVarIdx_data);
        else bindAllocation(v, mExportVarIdx_data);
    }

    public Allocation get_data() {
        return mExportVar_data;
    }

    public Script.KernelID getKernelID_yuvToRgb() {
        return createKernelID(mExportForEachIdx_yuvToRgb, 30, null, null);
    }

    public void forEach_yuvToRgb(Allocation aout) {
        forEach_yuvToRgb(aout, null);
    }

    /**
     * Checks that the output element is U8_4-compatible, throwing RSRuntimeException otherwise,
     * then launches with no input allocation, so gIn and data reach the kernel only as globals.
     */
    public void forEach_yuvToRgb(Allocation aout, Script.LaunchOptions sc) {
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        forEach(mExportForEachIdx_yuvToRgb, (Allocation) null, aout, null, sc);
    }

}
