/*
 * Adds a second source image and timing values to ScriptBase for transition scripts. Subclasses
 * read mDuration and mFrameDuration in createScript to derive per-frame steps.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;

public class ScriptTransition extends ScriptBase {
    /**
     * The transitions use only its ratio to mFrameDuration, so both need the same unit.
     */
    protected long mDuration;
    protected Allocation mSecondaryAllocation;
    protected long mFrameDuration;

    public ScriptTransition(int width, int height) {
        super(width, height);
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }
    public void setFrameDuration(long duration) {
        mFrameDuration = duration;
    }

    public void setSecondaryAllocation(Allocation allocation) {
        mSecondaryAllocation = allocation;
    }
}
