/*
 * Java binding for the RenderScript script nv21_i420, built from the 32- and 64-bit bitcode that
 * NV21_I420BitCode supplies. set_gIn stores an input Allocation in script global 0,
 * invoke_setScript passes a width and height to script function 0, and forEach_convert runs kernel
 * 1 over an output Allocation of U8 elements.
 */
package com.zennovia.media.Camera;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class ScriptC_NV21_I420 extends ScriptC {
    private static final String resourceName = "nv21_i420";
    private static final int forEachIdxConvert = 1;
    private static final int funcIdxSetScript = 0;
    private static final int varIdxGIn = 0;
    private FieldPacker fpAllocation;
    private Allocation exportVarGIn;
    private Element elementAllocation;
    private Element elementU8;

    public ScriptC_NV21_I420(RenderScript rs) {
        super(rs, resourceName, NV21_I420BitCode.getBitCode32(), NV21_I420BitCode.getBitCode64());
        elementAllocation = Element.ALLOCATION(rs);
        elementU8 = Element.U8(rs);
    }

    /**
     * Writes slot 0 in the script, then caches the Allocation so get_gIn can return it without
     * asking the script.
     */
    public synchronized void set_gIn(Allocation v) {
        setVar(0, v);
        exportVarGIn = v;
    }

    public Allocation get_gIn() {
        return exportVarGIn;
    }

    public FieldID getFieldID_gIn() {
        return createFieldID(0, null);
    }

    public KernelID getKernelID_convert() {
        return createKernelID(1, 30, null, null);
    }

    public void forEach_convert(Allocation aout) {
        forEach_convert(aout, null);
    }

    /**
     * The launch passes no input allocation, so the kernel gets its data from the script's
     * globals; a non-U8 output fails before launch.
     */
    public void forEach_convert(Allocation aout, LaunchOptions sc) {
        if (!aout.getType().getElement().isCompatible(elementU8)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        } else {
            forEach(1, (Allocation) null, aout, (FieldPacker) null, sc);
        }
    }

    public void invoke_setScript(int mwidth, int mheight) {
        // Holds two 32-bit ints, so 8 bytes.
        FieldPacker setScript_fp = new FieldPacker(8);
        setScript_fp.addI32(mwidth);
        setScript_fp.addI32(mheight);
        invoke(0, setScript_fp);
    }
}
