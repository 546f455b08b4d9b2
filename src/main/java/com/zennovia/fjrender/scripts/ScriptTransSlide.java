/*
 * Slides between the primary and secondary images. mType picks the axis and direction.
 * createScript passes the type to the kernel and chooses a start location and a whole-pixel step
 * per frame. Each run moves the location by that step, clamps it to the image edge, sends it to
 * the kernel and maps input to output. setType only takes effect if called before createScript,
 * and duration and frame duration must also be set by then.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

public class ScriptTransSlide extends ScriptTransition {
    private ScriptC_trans_slide mScript_Trans_Slide;

    private int mType = 0;
    private int mSlideLocation;
    private int mSlideStep;

    public ScriptTransSlide(int width, int height) {
        super(width, height);
    }

    @Override
    public void createScript(RenderScript rs) {
        super.createScript(rs);
        mScript_Trans_Slide = new ScriptC_trans_slide(mRs);
        mScript_Trans_Slide.set_imageWidth(mWidth);
        mScript_Trans_Slide.set_imageHeight(mHeight);
        mScript_Trans_Slide.set_type(mType);
        // Types 0 and 2 slide across the width, types 1 and 3 across the height
        if(mType==0 || mType==2) {
            mSlideLocation=mWidth;
            // Same frame count as the other transitions, truncated to whole pixels. For example,
            // width 1080, duration 1000 and frame 40 give 1080/20.8 = 51.8, so the step is 51.
            mSlideStep=(int)(mWidth/((double)mDuration/(mFrameDuration*1.2d)));
        }else if(mType==1 || mType==3) {
            // Vertical types count up from 0 to mHeight, while horizontal types count down from
            // mWidth to 0.
            mSlideLocation=0;
            mSlideStep=(int)(mHeight/((double)mDuration/(mFrameDuration*1.2d)));
        }
    }

    @Override
    public void run() {
        super.run();
        // Type values other than 0 to 3 leave the location at its default of 0, and the kernel
        // still runs with it.
        if(mType==0 || mType==2) {
            mSlideLocation-=mSlideStep;
            if(mSlideLocation<0)
                mSlideLocation=0;
        }else if(mType==1 || mType==3) {
            mSlideLocation+=mSlideStep;
            if(mSlideLocation>mHeight)
                mSlideLocation=mHeight;
        }
        setSlideLocation(mSlideLocation);
        mScript_Trans_Slide.forEach_root(mInputAllocation, mOutputAllocation);
    }
    /**
    ** Script specific **
     */
    public void setType(int type) {
        mType = type;
    }

    public void setSlideLocation(int slideLocation) {
        mScript_Trans_Slide.set_slide_location(slideLocation);
    }
    @Override
    public void setSecondaryAllocation(Allocation allocation) {
        super.setSecondaryAllocation(allocation);
        mScript_Trans_Slide.set_secondary(allocation);
    }
    @Override
    public void setInputAllocation(Allocation allocation) {
        super.setInputAllocation(allocation);
        mScript_Trans_Slide.set_primary(allocation);
    }
    @Override
    public void destroy() {
        if (mScript_Trans_Slide != null) {
            mScript_Trans_Slide.destroy();
            mScript_Trans_Slide = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        return mScript_Trans_Slide.getKernelID_root();
    }
}
