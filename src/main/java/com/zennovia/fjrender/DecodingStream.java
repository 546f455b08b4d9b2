/*
 * Holds the state of one decoding slot: the thread running it, the decoder Runnable, the clip it
 * serves, and started and stopping flags. DecodingPool treats a null thread as a free slot and a
 * set stopping flag as a slot it may hand out again.
 */
package com.zennovia.fjrender;

import com.zennovia.fjrender.orchestrator.Clip;

public class DecodingStream {
    private boolean mStarted;
    private Thread mThread;
    private Runnable mDecoder;
    private Clip mClip;
    private boolean mStopping = false;
    public boolean isStopping() {
        return mStopping;
    }
    public void setStopping(boolean mStopping) {
        this.mStopping = mStopping;
    }

    public Thread getThread() {
        return mThread;
    }

    public void setThread(Thread mThread) {
        this.mThread = mThread;
    }

    public Runnable getDecoder() {
        return mDecoder;
    }

    public void setDecoder(Runnable mDecoder) {
        this.mDecoder = mDecoder;
    }

    public Clip getClip() {
        return mClip;
    }

    public void setClip(Clip mClip) {
        this.mClip = mClip;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void setStarted(boolean mStarted) {
        this.mStarted = mStarted;
    }
}
