/*
 * Holds the state that video encoder cores share: a stop flag, a SynchronousQueue of presentation
 * times, RenderScript, the render request and a listener. start() resets the encoded-frame count
 * and notifies the listener. release, signalEndOfStream and signalKeyFrame are empty hooks here.
 */
package com.zennovia.fjrender.codecs;

import android.renderscript.RenderScript;

import com.zennovia.fjrender.RenderRequest;

import java.util.concurrent.SynchronousQueue;

public class BaseVideoEncoderCore {
    /**
     * Volatile so that a stop() called from another thread is visible to the encoding loop.
     */
    protected volatile boolean mStopped;
    protected SynchronousQueue<Long> mSyncQueue;
    protected final RenderRequest mRenderRequest;
    public RenderScript mRs;
    protected VideoEncoderCore.OnEncoderListener onEncoderListener;
    protected int mEncodedFrames;
    protected long mPresentationTime;

    public BaseVideoEncoderCore(SynchronousQueue<Long> queue, RenderScript rs, RenderRequest renderRequest) {
        mSyncQueue = queue;
        mRs = rs;
        mRenderRequest = renderRequest;
        mStopped = false;
    }

    public void setOnEncoderListener(VideoEncoderCore.OnEncoderListener listener) {
        onEncoderListener = listener;
    }

    protected void start () {
        mEncodedFrames = 0;
        // The listener is optional, so start() works without one.
        if (onEncoderListener != null) {
            onEncoderListener.onEncoderStart();
        }
    }

    protected void stop() {
        mStopped = true;
    }

    protected void release() {

    }

    protected void signalEndOfStream() {

    }

    protected void signalKeyFrame() {

    }
}
