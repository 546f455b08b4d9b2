/*
 * Hands RenderScript frames from producer threads to a callback running on a dedicated
 * HandlerThread. Each send copies an incoming byte array or Allocation into a slot of a
 * fixed-capacity ring of Allocations, stores its timestamp in a parallel ring, and posts one
 * message; the handler thread answers each message by popping one frame and one timestamp and
 * passing them to the BufferCallback. start must run before send, or frames are dropped. stop
 * either discards pending messages or queues extra ones so buffered frames drain, then joins the
 * thread and rebuilds the rings.
 */
package com.zennovia.media.Camera.Recorder;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import com.zennovia.base.Collections.RingCollectionArray;
import com.zennovia.base.Helpers.FJLog;

public class AllocationRingBuffer {
    private final static String TAG = AllocationRingBuffer.class.getSimpleName();

    public interface BufferCallback {
        void onAvailable(Allocation frame, long timeUS);
    }

    private BufferCallback mBufferCallback;
    /**
     * Volatile because reset replaces both rings while the handler thread reads them in get.
     */
    private volatile RingCollectionArray<Allocation> mBuffers;
    private volatile RingCollectionArray<Long> mTimeUSs;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private final RenderScript mRs;
    private final Type mType;
    private final int mUsage;
    private final boolean mPreallocate;
    private final int mCapacity;

    /**
     * Counts frames copied in by send and handed out by get; stop reads them to decide whether to
     * rebuild the rings and to log the totals.
     */
    private int mFrameInput;
    private int mFrameOutput;

    private static final int MSG_AVAILABLE_BUFFER = 9999;

    private boolean mShowDebugMessages;

    /**
     * Builds the rings at once through reset, so send only needs start to have been called.
     */
    public AllocationRingBuffer(int capacity, RenderScript rs, Type type, int usage, boolean preallocate){
        mRs = rs;
        mType = type;
        mUsage = usage;
        mPreallocate = preallocate;
        mCapacity = capacity;
        mShowDebugMessages = false;
        reset();
    }

    public void setBufferCallback(BufferCallback callback) {
        mBufferCallback = callback;
    }

    /**
     * Shared release hook that destroys each Allocation as a ring lets go of it, skipping empty
     * slots.
     */
    private static final RingCollectionArray.onReleaseCallbackInterface<Allocation> DESTROY_ALLOCATION =
            new RingCollectionArray.onReleaseCallbackInterface<Allocation>() {
                @Override
                public void onReleaseCallback(Allocation element) {
                    if (element != null){
                        element.destroy();
                    }
                }
            };

    /**
     * Not synchronized itself; it is called from the constructor and from inside the synchronized
     * stop.
     */
    public void reset(){
        if (mBuffers != null){
            mBuffers.release(DESTROY_ALLOCATION);
            // Timestamps hold no native memory, so this ring is released without a callback.
            mTimeUSs.release(null);
        }
        // Slots are made by Allocation.createTyped with the stored type and usage; the preallocate
        // flag tells the ring whether to create them up front.
        mBuffers = new RingCollectionArray<Allocation>(mCapacity, new RingCollectionArray.onInitCallbackInterface() {
            @Override
            public Object onInitCallback() {
                return Allocation.createTyped(mRs, mType, mUsage);
            }
        }, mPreallocate);
        mTimeUSs = new RingCollectionArray<Long>(mCapacity, null, false);
        mFrameInput = 0;
        mFrameOutput = 0;
    }

    public synchronized void start(int threadPriority){
        // A repeated start first tears down the previous thread and discards its pending frames,
        // so only one handler thread exists at a time.
        stop(false);
        mHandlerThread = new HandlerThread("Ring Buffer Handler Thread", threadPriority);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what){
                    case MSG_AVAILABLE_BUFFER:
                        get();
                        break;
                }
                // Returning false lets the Handler's own handleMessage run afterwards; the plain
                // Handler used here does nothing further there.
                return false;
            }
        });
    }

    public synchronized boolean isAlive(){
        return (mHandler != null ) &&
                (!mHandlerThread.isInterrupted() && mHandlerThread.isAlive());
    }

    /**
     * Frames sent before start, or after stop, are dropped and only logged in debug mode.
     */
    public synchronized void send(byte[] buffer, long timeUS){
        long startTime = System.currentTimeMillis();
        if (!isAlive()) {
            if (mShowDebugMessages) FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "Frame has been abonded");
            return;
        }
        Allocation input = mBuffers.add();
        // The bytes are copied into a ring slot, so the caller can reuse its array as soon as send
        // returns.
        input.copyFrom(buffer);
        mTimeUSs.addFirst(timeUS);
        mFrameInput++;
        if (mShowDebugMessages) FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "send Ring Buffer Size " +  mBuffers.size(), startTime);
        // One message per frame; each message later pops exactly one frame in get.
        if (mBuffers.size() > 0 && mHandlerThread.isAlive()) mHandler.sendEmptyMessage(MSG_AVAILABLE_BUFFER);
    }

    public synchronized void send(Allocation buffer, long timeUS){
        long startTime = System.currentTimeMillis();
        if (!isAlive()) {
            if (mShowDebugMessages) FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "Frame has been abonded");
            return;
        }
        Allocation input = mBuffers.add();
        // The contents are copied into a ring slot, so the caller keeps ownership of its own
        // Allocation.
        input.copyFrom(buffer);
        mTimeUSs.addFirst(timeUS);
        mFrameInput++;
        if (mShowDebugMessages) FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "send Ring Buffer Size " +  mBuffers.size(), startTime);
        if (mBuffers.size() > 0 && mHandlerThread.isAlive()) mHandler.sendEmptyMessage(MSG_AVAILABLE_BUFFER);
    }

    /**
     * Not synchronized; the runnable is queued on the same looper as the frame messages, so it
     * runs in order with frames sent before it.
     */
    public void send(Runnable runnable){
        if (!isAlive()) {
            if (mShowDebugMessages) FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "Frame has been abandoned");
            return;
        }
        mHandler.post(runnable);
    }


    /**
     * Runs only on the handler thread. setBufferCallback must have been called before the first
     * frame, because the callback is invoked without a null check.
     */
    private void get() {
        long startTime = System.currentTimeMillis();
        // Both rings are checked, so a message that finds nothing to pop does nothing.
        if (!mBuffers.isEmpty() && !mTimeUSs.isEmpty()){
            mFrameOutput++;
            mBufferCallback.onAvailable(mBuffers.popLast(false), mTimeUSs.popLast(false));
        }
        if (mShowDebugMessages) FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "get Ring Buffer Size " +  mBuffers.size(), startTime);
    }

    /**
     * Stops Ring Buffer
     * @param drain - allows existing buffers to be processed
     */
    public synchronized void stop(boolean drain){
        if (mHandlerThread == null) return;
        try {
            mHandlerThread.interrupt();
            // Without drain, all pending frame messages are dropped.
            if (!drain) {
                mHandler.removeCallbacksAndMessages(null);
            }
            else{
                // With drain, one extra message is queued per buffered frame; for example, with 3
                // frames buffered and 3 messages still pending, 3 more are queued, the first 3 pop
                // the frames and the rest find empty rings.
                if (mBuffers.size() > 0){
                    for(int i = 0; i < mBuffers.size(); i++){
                        mHandler.sendEmptyMessage(MSG_AVAILABLE_BUFFER);
                    }
                }
            }
            // quitSafely lets messages already queued run before the looper stops, and join blocks
            // until the thread has finished them.
            mHandlerThread.quitSafely();
            mHandlerThread.join();
            mHandlerThread = null;
            mHandler = null;
            // The rings are rebuilt only if any frame passed through, which also zeroes the
            // counters for the next start.
            if (mFrameInput > 0 || mFrameOutput > 0) reset();
        } catch (InterruptedException e) {

        }

        if (mShowDebugMessages && (mFrameInput > 0 || mFrameOutput > 0)) FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "Input Frames : " + mFrameInput + " - Output Frames : " + mFrameOutput);
    }

    /**
     * Stops without draining, then destroys every Allocation still held by the ring.
     */
    public void release(){
        stop(false);
        mBuffers.release(DESTROY_ALLOCATION);
    }

    public void setDebugMode(boolean debugMode) {
        mShowDebugMessages = debugMode;
    }
}
