/*
 * Runs the copybitmap kernel over each pixel, with an extra RGBA bitmap and a weight bound as
 * script globals. createScript copies the bitmap into an mWidth x mHeight allocation, so a bitmap
 * of that size must be set before it. After that, setBitmap copies the new pixels at once and
 * marks the globals for rebinding at the next run.
 */
package com.zennovia.fjrender.scripts;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.Type;

public class ScriptCopyBitmap extends ScriptBase {

    /**
     * This value reaches the script only in createScript, or in a run that follows a bitmap
     * change.
     */
    private float mBitmapWeight = 1;

    private Bitmap mBitmap;
    private Allocation mBitmapAllocation;
    private ScriptC_copybitmap mScript_CopyBitmap;
    /**
     * Set by setBitmap once the allocation exists, and cleared by run after it rebinds the
     * globals.
     */
    private boolean mNeedToSetBitmap;

    public ScriptCopyBitmap(int width, int height) {
        super(width, height);
    }

    @Override
    public void createScript(RenderScript renderScript) {
        super.createScript(renderScript);

        Type.Builder tp = new Type.Builder(mRs, Element.RGBA_8888(mRs));
        tp.setX(mWidth);
        tp.setY(mHeight);
        mBitmapAllocation = Allocation.createTyped(mRs, tp.create(), Allocation.USAGE_SCRIPT);
        mBitmapAllocation.copyFrom(mBitmap);


        mScript_CopyBitmap = new ScriptC_copybitmap(mRs);
        mScript_CopyBitmap.set_bitmap(mBitmapAllocation);
        mScript_CopyBitmap.set_bitmap_weight(mBitmapWeight);
    }

    public void setBitmapWeight(float bitmapWeight) {
        mBitmapWeight = bitmapWeight;
    }

    public void setBitmap(Bitmap bitmap) {
        // The check compares references, so passing the same Bitmap again after editing its pixels
        // does not copy them again.
        if (mBitmap != bitmap) {
            mBitmap = bitmap;

            // Before createScript there is no allocation yet, so the bitmap is only stored here
            // and createScript copies it later.
            if (mBitmap!=null &&  mBitmapAllocation!=null) {
                mBitmapAllocation.copyFrom(mBitmap);
                mNeedToSetBitmap = true;
            }
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public void run() {
        super.run();

        if (mNeedToSetBitmap) {
            mScript_CopyBitmap.set_bitmap(mBitmapAllocation);
            mScript_CopyBitmap.set_bitmap_weight(mBitmapWeight);
            mNeedToSetBitmap = false;
        }

        mScript_CopyBitmap.forEach_root(mInputAllocation, mOutputAllocation);
    }

    @Override
    public void setInputAllocation(Allocation inputAllocation) {
        super.setInputAllocation(inputAllocation);
    }

    @Override
    public void destroy() {
        if (mScript_CopyBitmap != null) {
            mScript_CopyBitmap.destroy();
            mScript_CopyBitmap = null;
        }
        if (mBitmapAllocation != null) {
            mBitmapAllocation.destroy();
            mBitmapAllocation = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        return mScript_CopyBitmap.getKernelID_root();
    }
}
