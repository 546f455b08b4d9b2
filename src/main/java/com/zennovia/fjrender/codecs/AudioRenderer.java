/*
 * Mixes the current audio frame on a dedicated high-priority handler thread. renderFrame either
 * stores a primary buffer and posts a render message, or stores a secondary buffer and wakes a
 * waiting render. render() then runs transition and per-time audio processors over the buffers in
 * place. It blocks on the primary render queue, and on the secondary one while two audios play,
 * until another thread puts a value, then notifies the render listener. The orchestrator must be
 * set before the first primary frame arrives, because render() reads from it at once.
 */
package com.zennovia.fjrender.codecs;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.zennovia.fjrender.audioprocessors.AudioProcessorMono2Stereo;
import com.zennovia.fjrender.audioprocessors.BaseAudioProcessor;
import com.zennovia.fjrender.orchestrator.AudioAction;
import com.zennovia.fjrender.orchestrator.AudioClip;
import com.zennovia.fjrender.orchestrator.RenderOrchestrator;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.SynchronousQueue;

public class AudioRenderer implements Handler.Callback {
    private static final String RENDER_THREAD_NAME = "AudioRenderHandlerThread";
    private static final int MSG_RENDER = 100;
    private static final String TAG = AudioRenderer.class.getSimpleName();
    private AudioProcessorMono2Stereo mStereoProcessor;

    private Handler mRenderHandler;
    private HandlerThread mRenderHandlerThread;

    private ByteBuffer mPrimaryBuffer;
    private ByteBuffer mSecondaryBuffer;

    private long mDuration;

    private OnRenderListener onRenderListener;
    private RenderOrchestrator mOrchestrator;
    /**
     * Set by renderFrame for a secondary buffer and cleared in render() before the secondary queue
     * wait. It decides whether the transition runs and whether actions get a secondary buffer.
     */
    private boolean mSecondaryFrameAvailable;
    private final Object mSecondaryFrameSyncObject = new Object();
    /**
     * The handler is built with this callback, so render messages run here on the render thread,
     * one at a time in posting order.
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

    /**
     * Synchronous queues for frame render (manage delay desync)
     */
    private SynchronousQueue<Long> mPrimaryRenderQueue = new SynchronousQueue<>(true);
    /**
     * Fair mode: take() returns only when another thread puts, and waiting threads are served in
     * arrival order.
     */
    private SynchronousQueue<Long> mSecondaryRenderQueue = new SynchronousQueue<>(true);

    public void setOrchestrator(RenderOrchestrator orchestrator) {
        mOrchestrator = orchestrator;
    }

    interface OnRenderListener {
        void onRenderFinish();
    }

    public AudioRenderer() {
        initHandler();
        mStereoProcessor = new AudioProcessorMono2Stereo();
    }

    private void initHandler() {
        // The render thread gets urgent-display scheduling priority. getLooper() waits until the
        // started thread's looper exists, so the handler can be built straight away.
        mRenderHandlerThread = new HandlerThread(RENDER_THREAD_NAME, Process.THREAD_PRIORITY_URGENT_DISPLAY);
        mRenderHandlerThread.start();
        mRenderHandler = new Handler(mRenderHandlerThread.getLooper(), messageCallback);
    }

    private void stopHandler() {
        if (mRenderHandlerThread == null)
            return;
        try {
            // quitSafely lets messages already due run before the looper ends, and join waits for
            // the thread to finish. Clearing the fields makes a second destroy() return early.
            mRenderHandlerThread.quitSafely();
            mRenderHandlerThread.join();
            mRenderHandlerThread = null;
            mRenderHandler = null;
        } catch (InterruptedException e) {
        }
    }

    public void queueRenderTask() {
        mRenderHandler.obtainMessage(MSG_RENDER).sendToTarget();
    }

    public SynchronousQueue<Long> getPrimaryRenderQueue() {
        return mPrimaryRenderQueue;
    }

    public SynchronousQueue<Long> getSecondaryRenderQueue() {
        return mSecondaryRenderQueue;
    }

    public void destroy() {
        stopHandler();
    }

    public void setOnRenderListener(OnRenderListener onRenderListener) {
        this.onRenderListener = onRenderListener;
    }

    /**
     * Applies frame effects, waits on the render queues and
     * notifies the listener when rendering is finished.
     */
    private void render() {
        //Get presentationTimeValue from Orchestrator

        long presentationTimeValue = mOrchestrator.getAudioPresentationTimeValue();
        //start rendering because we have more results within current presentation time
        if (presentationTimeValue != -1L) {
            // Only reached when the orchestrator gives a time other than -1. For -1, processing
            // and both queue waits are skipped, yet onRenderFinish still fires.
            doRender(presentationTimeValue);


            //waiting for synchronous queues (done from Renderer)
            try {
                // Blocks the render thread until another thread puts into the primary queue, so
                // the next render message cannot start before then.
                mPrimaryRenderQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //if more than one clip

            if (mOrchestrator.getConcurrentAudios() == 2) {
                try {
                    // Cleared before the wait, so the next doRender waits for a fresh secondary
                    // frame instead of reusing this one.
                    mSecondaryFrameAvailable = false;
                    mSecondaryRenderQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (onRenderListener != null)
            onRenderListener.onRenderFinish();

    }

    private void waitForSecondaryFrame() {
        synchronized (mSecondaryFrameSyncObject) {
            // Checking the flag under the lock skips the wait when the frame arrived first.
            // Otherwise it waits up to 600 ms, and the render then goes on without it.
            if (!mSecondaryFrameAvailable) {
                try {
                    mSecondaryFrameSyncObject.wait(600L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void doRender(long presentationTimeValue) {
        int decoders = mOrchestrator.getConcurrentAudios();
        // A primary frame with a 2048-byte limit is taken as mono and runs through the
        // mono-to-stereo processor before transitions and actions.
        if (mPrimaryBuffer.limit() == 2048) // its mono audio
            mStereoProcessor.process(mPrimaryBuffer, mSecondaryBuffer);

        // two concurrent audios = transition active
        if (decoders == 2) {
            waitForSecondaryFrame();
        }
        // False when no secondary frame came within the wait, or when only one audio plays; then
        // the transition is skipped.
        if (mSecondaryFrameAvailable) {
            AudioClip primary = mOrchestrator.getPrimaryAudioClip();
            AudioClip secondary = mOrchestrator.getSecondaryAudioClip();

            if (secondary != null && secondary.getTransition() != null) {
                BaseAudioProcessor processor = secondary.getTransition().getProcessor();
                // Levels are read from both clips on every render, so a level change applies from
                // the next frame.
                processor.setPrimaryLevel(primary.getLevel());
                processor.setSecondaryLevel(secondary.getLevel());

                processor.process(mPrimaryBuffer, mSecondaryBuffer);
            }
        }
        List<AudioAction> audioActions = mOrchestrator.getAudioActionsForTime(presentationTimeValue);
        for (AudioAction action : audioActions) {
            BaseAudioProcessor processor = action.getAudioProcessor();
            // no secondary frame: process the primary buffer only
            if (!mSecondaryFrameAvailable)
                mSecondaryBuffer = null;
            processor.process(mPrimaryBuffer, mSecondaryBuffer);
        }

    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    /**
     * Synchronized on the renderer, so arrivals are stored one at a time. The primary path only
     * posts a message and returns without waiting for the render.
     */
    public synchronized void renderFrame(ByteBuffer buffer, boolean isPrimary) {
        mDuration = System.currentTimeMillis();
        if (isPrimary) {
            this.mPrimaryBuffer = buffer;

            queueRenderTask();
        } else {
            this.mSecondaryBuffer = buffer;
            this.mSecondaryFrameAvailable = true;
            synchronized (mSecondaryFrameSyncObject) {
                mSecondaryFrameSyncObject.notify();
            }
        }
    }
}
