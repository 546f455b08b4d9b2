/*
 * Renders output video frames with RenderScript on a dedicated handler thread. Decoded frames
 * arrive through frameAvailable. A primary frame is stored and a render message is posted. A
 * secondary frame is stored and signalled through its allocation's monitor. Each pass asks the
 * orchestrator for the current presentation time. It runs an optional two-clip transition, then
 * that time's chain of effect scripts, into an output allocation bound to the encoder's input
 * surface. After each frame the render thread blocks on one or two synchronous queues until
 * another thread hands over a value, so rendering advances one frame at a time.
 */
package com.zennovia.fjrender.codecs;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.view.Surface;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.fjrender.RenderRequest;
import com.zennovia.fjrender.orchestrator.RenderOrchestrator;
import com.zennovia.fjrender.orchestrator.VideoAction;
import com.zennovia.fjrender.orchestrator.VideoClip;
import com.zennovia.fjrender.scripts.ScriptBase;
import com.zennovia.fjrender.scripts.ScriptTransition;

import java.util.List;
import java.util.concurrent.SynchronousQueue;

public class VideoRenderer {
    private static final String TAG = VideoRenderer.class.getSimpleName();
    private static final String RENDER_THREAD_NAME = "RenderHandlerThread";
    /**
     * Message code posted by queueRenderTask; the callback runs render for it on the render
     * thread.
     */
    public static final int MSG_RENDER = 100;
    private HandlerThread mRenderHandlerThread;
    private Handler mRenderHandler;
    /**
     * Every message is reported as handled by returning true, including codes other than
     * MSG_RENDER, which do nothing.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RENDER:
                    render();
                    break;
            }
            return true;
        }
    };
    private VideoEncoder mVideoEncoder;
    // Rendering waits on this after each primary frame
    private SynchronousQueue<Long> mPrimaryRenderQueue;
    // Rendering waits on this after each frame when two videos run concurrently
    private SynchronousQueue<Long> mSecondaryRenderQueue;

    private Surface mInputSurface;
    /**
     * Created with IO output usage so setInputSurface can bind it to a Surface; ioSend in doRender
     * pushes its contents there.
     */
    private Allocation mOutputAllocation;

    private RenderOrchestrator mOrchestrator;
    /**
     * Latest primary frame; when a transition and effects both apply, renderRunTransition
     * overwrites it with the blended frame before the effect chain reads it.
     */
    private Allocation mInputEffectAllocation;
    /**
     * Latest secondary frame; the object also serves as the monitor for the notify in
     * frameAvailable and the wait in waitForSecondaryFrame.
     */
    private Allocation mInputEffectAllocation2;
    /**
     * Scratch buffers for chaining effect scripts; this one also receives the transition output.
     */
    private Allocation mIntermediateAllocation;
    private Allocation mIntermediate2Allocation;
    /**
     * Set when a secondary frame arrives and cleared by render before it waits on the secondary
     * queue, so the next pass waits for a fresh secondary frame.
     */
    private boolean mSecondaryFrameAvailable;

    //    Common variables
    private int mWidth;
    private int mHeight;
    private RenderRequest mRenderRequest;
    private RenderScript mRs;

    private OnRenderListener onRenderListener;


    public void setOrchestrator(RenderOrchestrator orchestrator) {
        mOrchestrator = orchestrator;
    }

    /**
     * Builds three RGBA_8888 allocations of the request's frame size, so mWidth and mHeight must
     * be set first. Calling it again replaces them without destroying the old ones, and the new
     * output allocation is not bound to any surface.
     */
    public void configure() {
        Type.Builder tp = new Type.Builder(mRs, Element.RGBA_8888(mRs));
        tp.setX(mWidth);
        tp.setY(mHeight);
        Type t = tp.create();

        mIntermediateAllocation = Allocation.createTyped(mRs, t, Allocation.USAGE_SCRIPT);
        mIntermediate2Allocation = Allocation.createTyped(mRs, t, Allocation.USAGE_SCRIPT);
        mOutputAllocation = Allocation.createTyped(mRs, t, Allocation.USAGE_IO_OUTPUT | Allocation.USAGE_SCRIPT);
    }

    /**
     * No surface is bound here; setInputSurface must be called before the first ioSend can reach
     * the encoder.
     */
    public VideoRenderer(RenderScript rs, RenderRequest renderRequest) {
        mRs = rs;
        mRenderRequest = renderRequest;
        mWidth = mRenderRequest.getCamcorderProfile().videoFrameWidth;
        mHeight = mRenderRequest.getCamcorderProfile().videoFrameHeight;
        configure();
        // Fair synchronous queues hold no elements: each take in render returns only when another
        // thread puts a value, so they work as hand-off points.
        mPrimaryRenderQueue = new SynchronousQueue<>(true);
        mSecondaryRenderQueue = new SynchronousQueue<>(true);
        initHandler();
    }

    private void initHandler() {
        // -8 equals Process.THREAD_PRIORITY_URGENT_DISPLAY, which raises the render thread's
        // scheduling priority.
        mRenderHandlerThread = new HandlerThread(RENDER_THREAD_NAME, -8);
        mRenderHandlerThread.start();
        mRenderHandler = new Handler(mRenderHandlerThread.getLooper(), messageCallback);
    }

    private void stopHandler() {
        if (mRenderHandlerThread != null) {
            try {
                // quitSafely lets messages already due run before the looper stops, and join waits
                // for that, so no render pass is still using the allocations that destroy frees
                // next.
                mRenderHandlerThread.quitSafely();
                mRenderHandlerThread.join();
                mRenderHandlerThread = null;
                mRenderHandler = null;
            } catch (InterruptedException e) {
                // No worries, we are destroying the VideoRenderer
            }
        }
    }

    public void setEncoder(VideoEncoder videoEncoder) {
        mVideoEncoder = videoEncoder;
    }

    /**
     * The surface is kept so destroy can release it.
     */
    public void setInputSurface(Surface inputSurface) {
        mInputSurface = inputSurface;
        mOutputAllocation.setSurface(inputSurface);
    }

    /**
     * Posts only while the thread runs; after destroy has cleared the thread, calls are dropped
     * silently.
     */
    public void queueRenderTask() {
        if (mRenderHandlerThread != null && mRenderHandlerThread.isAlive()) {
            mRenderHandler.obtainMessage(MSG_RENDER).sendToTarget();
        }
    }

    public SynchronousQueue<Long> getPrimaryRenderQueue() {
        return mPrimaryRenderQueue;
    }

    public SynchronousQueue<Long> getSecondaryRenderQueue() {
        return mSecondaryRenderQueue;
    }

    public Allocation getOutputAllocation() {
        return mOutputAllocation;
    }

    /**
     * Stops the thread before freeing anything. The two input allocations are only dropped, not
     * destroyed. The output is detached from its surface before it is destroyed.
     */
    public void destroy() {
        stopHandler();
        mInputEffectAllocation = null;
        mInputEffectAllocation2 = null;
        if (mOutputAllocation != null) {
            mOutputAllocation.setSurface(null);
            mOutputAllocation.destroy();
            mOutputAllocation = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mIntermediateAllocation != null) {
            mIntermediateAllocation.destroy();
            mIntermediateAllocation = null;
        }
        if (mIntermediate2Allocation != null) {
            mIntermediate2Allocation.destroy();
            mIntermediate2Allocation = null;
        }
    }

    /**
     * Each primary frame triggers a render pass. A secondary frame only wakes a pass waiting in
     * waitForSecondaryFrame; the flag is set before notify, so a pass that checks later does not
     * wait.
     */
    public void frameAvailable(boolean primary, Allocation allocation) {
        if (primary) {
            mInputEffectAllocation = allocation;
            queueRenderTask();
        } else {
            mInputEffectAllocation2 = allocation;
            mSecondaryFrameAvailable = true;
            synchronized (mInputEffectAllocation2) {
                mInputEffectAllocation2.notify();
            }
        }
    }

    public void setOnRenderListener(OnRenderListener listener) {
        onRenderListener = listener;
    }

    /**
     * A pts of -1 skips rendering and both waits, but the listener is still called with -1 and the
     * unchanged output allocation.
     */
    private void render() {
        long start = System.currentTimeMillis();
        long pts = mOrchestrator.getVideoPresentationTimeValue();
        if (pts != -1) {
            doRender(pts);
            try {
                // Blocks until another thread puts a value into the primary queue; the value
                // itself is discarded.
                mPrimaryRenderQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mOrchestrator.getConcurrentVideos() == 2) {
                try {
                    // Cleared before waiting so the next pass only proceeds without waiting once a
                    // secondary frame delivered after this point has set it again.
                    mSecondaryFrameAvailable = false;
                    mSecondaryRenderQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Frame rendered in " + (System.currentTimeMillis() - start) + "ms");
        if (onRenderListener != null) {
            onRenderListener.onRenderFrameFinish(mOutputAllocation, pts);
        }
    }

    /**
     * Waits at most 600 ms and checks the flag only once. A notify, a timeout or a spurious wakeup
     * all return, and doRender then reads the flag to decide whether a transition runs.
     */
    private void waitForSecondaryFrame() {
        synchronized (mInputEffectAllocation2) {
            if (!mSecondaryFrameAvailable) {
                try {
                    mInputEffectAllocation2.wait(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * With two concurrent videos, the transition runs only if a secondary frame arrived. If none
     * arrived and there are no effects, the primary frame is copied straight to the output.
     */
    private void doRender(long pts) {
        int concurrentVideos = mOrchestrator.getConcurrentVideos();

        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Rendering for time : " + pts);
        if (concurrentVideos == 2) {
            waitForSecondaryFrame();
        }
        List<VideoAction> actions = mOrchestrator.getVideoActionsForTime(pts);
        boolean hasActions = actions != null && actions.size() > 0;
        if (concurrentVideos == 2) {
            if (mSecondaryFrameAvailable) {
                renderRunTransition(hasActions);
            } else if (!hasActions) {
                mOutputAllocation.copyFrom(mInputEffectAllocation);
            }
        }

        // Each script reads the previous one's output. With one action, input is the primary frame
        // and output is the final allocation. With two: primary to intermediate, then intermediate
        // to output. With three: primary to intermediate, intermediate to intermediate2, then
        // intermediate2 to output. The first-index and last-index overrides must stay after the
        // parity settings so they win.
        if (actions != null && actions.size() > 0) {
            int actionsSize = actions.size();
            int i = 0;
            // Chain the scripts, alternating between the two intermediate allocations
            for (VideoAction action : actions) {
                ScriptBase scriptBase = action.getScriptBase();
                if (actionsSize == 2) {
                    if ((i & 1) == 0) {
                        scriptBase.setOutputAllocation(mIntermediateAllocation);
                    }
                    if ((i & 1) == 1) {
                        scriptBase.setInputAllocation(mIntermediateAllocation);
                    }
                } else if (actionsSize > 2) {
                    if ((i & 1) == 0) {
                        scriptBase.setInputAllocation(mIntermediate2Allocation);
                        scriptBase.setOutputAllocation(mIntermediateAllocation);
                    }
                    if ((i & 1) == 1) {
                        scriptBase.setInputAllocation(mIntermediateAllocation);
                        scriptBase.setOutputAllocation(mIntermediate2Allocation);
                    }
                }
                if (i == 0) {
                    scriptBase.setInputAllocation(mInputEffectAllocation);
                }
                if (i == (actionsSize - 1)) {
                    scriptBase.setOutputAllocation(mOutputAllocation);
                }
                scriptBase.run();
                i++;
            }
        }
        // finish blocks until all queued RenderScript work completes, so ioSend never sends a
        // partly written frame.
        mRs.finish();
        mOutputAllocation.ioSend();
    }

    /**
     * Blends the primary and secondary frames into mIntermediateAllocation. Without effects the
     * blend goes to the output. With effects it is copied into the primary input, because the
     * chain starts from that allocation and reuses mIntermediateAllocation as scratch. If the
     * primary clip has no transition, nothing is written.
     */
    private void renderRunTransition(boolean hasActions) {
        VideoClip videoClip = mOrchestrator.getPrimaryVideoClip();
        if (videoClip != null && videoClip.getTransition() != null) {
            ScriptTransition mScriptTransition = videoClip.getTransition().getScriptTransition();
            mScriptTransition.setInputAllocation(mInputEffectAllocation);
            mScriptTransition.setSecondaryAllocation(mInputEffectAllocation2);
            mScriptTransition.setOutputAllocation(mIntermediateAllocation);
            mScriptTransition.run();
            mScriptTransition.finish();
            if (!hasActions) {
                mOutputAllocation.copyFrom(mIntermediateAllocation);
            } else {
                mInputEffectAllocation.copyFrom(mIntermediateAllocation);
            }
        }
    }


    /**
     * Called on the render thread after every pass, including passes skipped for pts -1.
     */
    public interface OnRenderListener {
        /**
         * We are ready to output a rendered video frame.
         */
        void onRenderFrameFinish(Allocation frameAllocation, long pts);
    }
}
