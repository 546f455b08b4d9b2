/*
 * Runs one clip's decoding on its own thread. run() resets the frame count, calls the subclass
 * decode() and then always calls release() in a finally block, even when decode() throws.
 * Subclasses pass each decoded frame's presentation time to waitForRenderer, which picks the
 * primary or the secondary SynchronousQueue according to the clip. The orchestrator and both
 * queues come from setters and must be set before run() reaches them. stop() only raises a
 * volatile flag that subclass code reads.
 */
package com.zennovia.fjrender.codecs;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.fjrender.orchestrator.Clip;
import com.zennovia.fjrender.orchestrator.RenderOrchestrator;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

abstract public class BaseDecoder implements Runnable {
    private static final String TAG = BaseDecoder.class.getSimpleName();

    /**
     * In microseconds, so 10000 means 10 ms for each codec dequeue call in subclasses.
     */
    protected static final int DEQUEUE_TIMEOUT_USEC = 10000;
    protected static final int SEC_RENDER_TIMEOUT_MSEC = 1000;

    protected Clip mClip;
    /**
     * Volatile because stop() is called from a different thread than the one running run().
     */
    protected volatile boolean mStopped;
    protected int mDecodedFrames;
    protected RenderOrchestrator mOrchestrator;
    protected SynchronousQueue<Long> mPrimaryRenderQueue;
    protected SynchronousQueue<Long> mSecondaryRenderQueue;

    public BaseDecoder(Clip clip) {
        mClip = clip;
        mStopped = false;
    }

    public void setOrchestrator(RenderOrchestrator orchestrator) {
        mOrchestrator = orchestrator;
    }

    public void setPrimaryRenderQueue(SynchronousQueue<Long> renderQueue) {
        mPrimaryRenderQueue = renderQueue;
    }

    public void setSecondaryRenderQueue(SynchronousQueue<Long> renderQueue) {
        mSecondaryRenderQueue = renderQueue;
    }

    @Override
    public void run() {
        mDecodedFrames = 0;
        // If decode() throws, release() still runs, but the exception then propagates and skips
        // the completion log lines below.
        try {
            decode();
        } finally {
            release();
        }

        FJLog.info(TAG, "Decoding of " + (mClip.getFile() != null ? mClip.getFile().getName() : mClip.getTag()) + " completed");
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Decoded frames: " + mDecodedFrames);
    }

    public void stop() {
        mStopped = true;
    }

    public abstract void configure();

    protected abstract void decode();

    protected abstract void preConfigure();

    protected abstract void release();

    /**
     * Returns false only when the secondary offer times out; the primary path always returns true,
     * even if put() was interrupted and the time was never delivered.
     */
    protected boolean waitForRenderer(long presentationTime) {
        boolean res = true;
        // The primary clip blocks until the renderer takes the frame; the secondary one waits up to 1s

        if (mClip.isPrimary()) {
            FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, (mClip.getFile() != null ? mClip.getFile().getName() : mClip.getTag()) + ": Put to PrimaryRenderer queue frame no " + presentationTime);
            try {
                mPrimaryRenderQueue.put(presentationTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, (mClip.getFile() != null ? mClip.getFile().getName() : mClip.getTag()) + ": Put to SecondaryRenderer queue frame no " + presentationTime);
            try {
                // Waits at most 1000 ms for the renderer to take the time; otherwise the time is
                // dropped and false is returned.
                res = mSecondaryRenderQueue.offer(presentationTime, SEC_RENDER_TIMEOUT_MSEC, TimeUnit.MILLISECONDS);
                if (!res) {
                    FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "SecondaryRenderQueue timed out");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return res;

    }
}
