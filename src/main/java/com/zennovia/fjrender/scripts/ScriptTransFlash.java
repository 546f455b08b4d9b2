/*
 * Drives the trans_flash kernel with a flash level that rises by 25 per run to 255, then falls by
 * 12 per run to 0 and stays there. use_primary is 0 while the level rises and 1 while it falls.
 * Both the input and secondary allocations are bound as script globals, so their setters need
 * createScript to have run first.
 */
package com.zennovia.fjrender.scripts;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

public class ScriptTransFlash extends ScriptTransition {

    private short mFlashLevel;
    private short mUpStep;
    private short mDownStep;
    private boolean isUp;

    private ScriptC_trans_flash mScript_Trans_Flash;

    public ScriptTransFlash(int width, int height) {
        super(width, height);
    }

    @Override
    public void createScript(RenderScript renderScript) {
        super.createScript(renderScript);
        mScript_Trans_Flash = new ScriptC_trans_flash(mRs);

        // createScript resets the cycle, so calling it again restarts the flash from 0.
        mFlashLevel = 0;
        mUpStep = 25;
        mDownStep = 12;
        isUp = true;
    }

    @Override
    public void run() {
        super.run();

        if (isUp) {
            mFlashLevel += mUpStep;
            mScript_Trans_Flash.set_use_primary(0);
        } else {
            mFlashLevel -= mDownStep;
            mScript_Trans_Flash.set_use_primary(1);
        }

        // Ten runs reach 250 and the eleventh reaches 275, which is clamped to 255. That run still
        // used use_primary 0, so the switch to 1 shows from the next run.
        if (mFlashLevel > 255) {
            mFlashLevel = 255;
            isUp = false;
        }

        // Falling from 255, the 22nd run reaches -9 and is clamped to 0. Later runs keep
        // subtracting and clamping, so the level stays at 0.
        if (mFlashLevel < 0) {
            mFlashLevel = 0;
        }

        setFlashLevel(mFlashLevel);
        mScript_Trans_Flash.forEach_root(mInputAllocation, mOutputAllocation);
    }

    public void setFlashLevel(short flashLevel) {
        mScript_Trans_Flash.set_flash_level(flashLevel);
    }

    @Override
    public void setSecondaryAllocation(Allocation secondaryAllocation) {
        super.setSecondaryAllocation(secondaryAllocation);
        mScript_Trans_Flash.set_secondary(secondaryAllocation);
    }

    @Override
    public void setInputAllocation(Allocation inputAllocation) {
        super.setInputAllocation(inputAllocation);
        mScript_Trans_Flash.set_primary(inputAllocation);
    }

    @Override
    public void destroy() {
        if (mScript_Trans_Flash != null) {
            mScript_Trans_Flash.destroy();
            mScript_Trans_Flash = null;
        }
        super.destroy();
    }

    @Override
    public Script.KernelID getKernelID() {
        return mScript_Trans_Flash.getKernelID_root();
    }
}
