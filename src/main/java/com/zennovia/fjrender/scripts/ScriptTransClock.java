/*
 * Drives the trans_clock kernel for a transition between the input and secondary allocations. Each
 * run passes it an angle that grows by one step until it reaches 2π. Both allocations are bound as
 * script globals, so their setters need createScript to have run.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

public class ScriptTransClock extends ScriptTransition {

    private float mClockStep;
    private float mClockAngle;

    private ScriptC_trans_clock mScript_Trans_Clock;

    public ScriptTransClock(int width, int height) {
        super(width, height);
    }

    @Override
    public void createScript(RenderScript renderScript) {
        super.createScript(renderScript);
        mScript_Trans_Clock = new ScriptC_trans_clock(mRs);
        mScript_Trans_Clock.set_imageWidth(mWidth);
        mScript_Trans_Clock.set_imageHeight(mHeight);
        mScript_Trans_Clock.invoke_initialize();

        mClockAngle = 0.0f;
        // The clock completes in duration/(frameDuration*1.2) runs, which takes about 1/1.2 of the
        // duration. For example, duration 1000 and frame 40 give 20.83 runs and a step of about
        // 0.3016 rad, so the 21st run clamps to 2π.
        mClockStep = (float) ((2.0 * Math.PI) / (mDuration / (mFrameDuration * 1.2)));
    }

    @Override
    public void run() {
        super.run();

        // The angle is advanced before it is used, so the first frame already shows one step.
        // Clamping then holds it at 2π on every later run.
        mClockAngle += mClockStep;
        if (mClockAngle > (2.0 * Math.PI)) {
            mClockAngle = (float) (2.0 * Math.PI);
        }
        setClockAngle(mClockAngle);


        mScript_Trans_Clock.forEach_root(mInputAllocation, mOutputAllocation);
    }

    public void setClockAngle(float clockAngle) {
        mScript_Trans_Clock.set_clock_angle(clockAngle);
    }

    @Override
    public void setSecondaryAllocation(Allocation secondaryAllocation) {
        super.setSecondaryAllocation(secondaryAllocation);
        mScript_Trans_Clock.set_secondary(secondaryAllocation);
    }

    @Override
    public void setInputAllocation(Allocation inputAllocation) {
        super.setInputAllocation(inputAllocation);
        mScript_Trans_Clock.set_primary(inputAllocation);
    }

    @Override
    public void destroy() {
        if (mScript_Trans_Clock != null) {
            mScript_Trans_Clock.destroy();
            mScript_Trans_Clock = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        return mScript_Trans_Clock.getKernelID_root();
    }
}
