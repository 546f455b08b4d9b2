/*
 * Zooms and cross-fades at the same time. The ratio falls from 1 while the mix rises from 0, both
 * by the same per-frame step. createScript resets both levels, and each run advances and clamps
 * them, hands both to the kernel and renders into the output allocation. Duration and frame
 * duration must be set before createScript.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

public class ScriptTransZoom extends ScriptTransition {
    private ScriptC_trans_zoom mScript_Trans_Zoom;

    private float mZoomLevel;
    private float mStep;
    private float mMixLevel;
    private float mMixStep;

    public ScriptTransZoom(int width, int height) {
        super(width, height);
    }

    @Override
    public void createScript(RenderScript rs) {
        super.createScript(rs);
        mScript_Trans_Zoom = new ScriptC_trans_zoom(mRs);
        mScript_Trans_Zoom.set_imageWidth(mWidth);
        mScript_Trans_Zoom.set_imageHeight(mHeight);
        mZoomLevel=1;
        mStep=(float)(1f/((double)mDuration/(mFrameDuration*1.2d)));
        mMixLevel=0;
        // Equal to mStep. The ratio therefore stops at its 0.2 floor after about 80% of the
        // frames. With a step of 0.048, the ratio stops after 17 runs while the mix needs 21.
        mMixStep=(float)(1f/((double)mDuration/(mFrameDuration*1.2d)));
    }

    @Override
    public void run() {
        super.run();
        mZoomLevel-=mStep;
        if(mZoomLevel<0.2f)
            mZoomLevel=0.2f;
        mMixLevel+=mMixStep;
        if(mMixLevel>1)
            mMixLevel=1;
        setLevel(mZoomLevel, mMixLevel);
        // The output is the only argument; the kernel reads both sources from its globals.
        mScript_Trans_Zoom.forEach_root(mOutputAllocation);
    }
    /**
     ** Script specific **
     */
    public void setLevel(float zoomLevel, float mixLevel) {
        mScript_Trans_Zoom.set_ratio(zoomLevel);
        mScript_Trans_Zoom.set_mix_level(mixLevel);
    }

    @Override
    public void setSecondaryAllocation(Allocation allocation) {
        super.setSecondaryAllocation(allocation);
        mScript_Trans_Zoom.set_secondary(allocation);
    }

    @Override
    public void setInputAllocation(Allocation allocation) {
        super.setInputAllocation(allocation);
        mScript_Trans_Zoom.set_primary(allocation);
    }

    @Override
    public void destroy() {
        if (mScript_Trans_Zoom != null) {
            mScript_Trans_Zoom.destroy();
            mScript_Trans_Zoom = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        return mScript_Trans_Zoom.getKernelID_root();
    }
}
