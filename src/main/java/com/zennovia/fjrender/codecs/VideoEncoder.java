/*
 * Runs a video encoding core on its own high-priority handler thread, so that start, key-frame,
 * end-of-stream and stop requests are carried out one after another on that thread. The
 * constructor starts the handler thread. start launches a helper thread, waits on a fence until
 * that thread runs, and then posts a start message. That message builds a preview core or a real
 * encoder core, depending on the render request. Presentation times reach the core through the
 * shared SynchronousQueue, and end of stream puts -2 into it directly before posting its own
 * message. The muxer and track methods act only when the core is a VideoEncoderCore.
 */
package com.zennovia.fjrender.codecs;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.renderscript.RenderScript;
import android.view.Surface;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.fjrender.RenderRequest;

import java.util.concurrent.SynchronousQueue;

public class VideoEncoder implements Runnable {
    private static final String TAG = VideoEncoder.class.getSimpleName();
    private final SynchronousQueue<Long> mSyncQueue;
    private final RenderScript mRs;
    private final RenderRequest mRenderRequest;
    /**
     * Handed to the core only once, when the start message is handled, so changing it after that
     * does not reach the core.
     */
    private VideoEncoderCore.OnEncoderListener onEncoderListener;
    private boolean mRunning;
    private final Object mReadyFence = new Object();      // signals that the encoder thread has started
    /**
     * Stays null until MSG_START_ENCODER is handled on the handler thread; until then getMuxer
     * returns null and addTrack returns -1.
     */
    private BaseVideoEncoderCore mVideoEncoderCore;
    private Handler mVideoEncoderHandler;
    private HandlerThread mVideoEncoderHandlerThread;

    private static final int MSG_START_ENCODER = 1000;
    private static final int MSG_STOP_ENCODER = 1001;
    private static final int MSG_SIGNAL_KEY = 1002;
    private static final int MSG_SIGNAL_EOS = 1003;

    public VideoEncoder(SynchronousQueue<Long> syncQueue, RenderScript rs, RenderRequest request) {
        super();
        mSyncQueue = syncQueue;
        mRs = rs;
        mRenderRequest = request;
        initHandler();
    }

    private void initHandler() {
        // Every message callback runs on this thread, because the handler is built from its
        // looper.
        mVideoEncoderHandlerThread = new HandlerThread("RendererVideoEncoderHandler", android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        mVideoEncoderHandlerThread.start();
        mVideoEncoderHandler = new Handler(mVideoEncoderHandlerThread.getLooper(), messageCallback);
        FJLog.verbose(TAG, "initVideoEncoderHandler");
    }

    private void stopHandler() {
        if (mVideoEncoderHandlerThread != null) {
            try {
                // quitSafely still handles messages already queued, such as a stop posted earlier;
                // join waits for them, so the core's stop has finished before release returns.
                mVideoEncoderHandlerThread.quitSafely();
                mVideoEncoderHandlerThread.join();
                mVideoEncoderHandlerThread = null;
                mVideoEncoderHandler = null;
            } catch (InterruptedException e) {
                // ignore
            }
            FJLog.verbose(TAG, "stopVideoEncoderHandler");
        }
    }

    public void setOnEncoderListener(VideoEncoderCore.OnEncoderListener onEncoderListener) {
        this.onEncoderListener = onEncoderListener;
    }

    public void start(VideoEncoderCore.OnEncoderListener onEncoderListener) {
        this.onEncoderListener = onEncoderListener;

        // A second call only logs and returns, because mRunning is set below and not cleared
        // anywhere in this class.
        if (mRunning) {
            FJLog.warn(TAG, "Encoder thread already running");
            return;
        }
        mRunning = true;
        synchronized (mReadyFence) {
            // Started under the lock, so run() cannot notify before the wait below.
            new Thread(this).start();
            try {
                mReadyFence.wait();
            } catch (InterruptedException ie) {
                // ignore
            }
        }
        // Posted only after the helper thread has signalled. The core is created later, when this
        // message is handled, not by the time start returns.
        mVideoEncoderHandler.obtainMessage(MSG_START_ENCODER).sendToTarget();
    }

    @Override
    public void run() {
        // start holds this lock from before the thread starts until wait releases it, so this
        // notify cannot happen before the wait.
        synchronized (mReadyFence) {
            mReadyFence.notify();
        }
        // Waiting for messages
        try {
            // The helper thread blocks here until stopHandler quits the handler thread, so its
            // lifetime matches that thread.
            mVideoEncoderHandlerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        stopHandler();
    }

    public MediaMuxer getMuxer() {
        return (mVideoEncoderCore instanceof VideoEncoderCore) ? ((VideoEncoderCore) mVideoEncoderCore).getMuxer() : null;
    }

    public void startMuxer() {
        if (mVideoEncoderCore instanceof VideoEncoderCore) {
            ((VideoEncoderCore) mVideoEncoderCore).startMuxer();
        }
    }

    // Message handler callback, run on encoders handler thread
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;

            int what = msg.what;
            if (mVideoEncoderHandler == null) {
                FJLog.warn(TAG, "EncoderHandler.handleMessage: encoder is null");
                return false;
            }
            switch (what) {
                case MSG_START_ENCODER:
                    // The preview core takes times off the queue without writing a file, and its
                    // start loops on this thread until it takes -2. Key-frame, EOS and stop
                    // messages therefore queue up behind it.
                    if (mRenderRequest.IsPreview()) {
                        mVideoEncoderCore = new VideoPreviewerCore(mSyncQueue, mRs, mRenderRequest);
                    } else {
                        mVideoEncoderCore = new VideoEncoderCore(mSyncQueue, mRs, mRenderRequest);
                    }
                    FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Encoder Started");
                    // Set before start so that the preview core's start-time
                    // onVideoFormatChanged(null) reaches the listener.
                    mVideoEncoderCore.setOnEncoderListener(onEncoderListener);
                    mVideoEncoderCore.start();
                    break;
                case MSG_STOP_ENCODER:
                    mVideoEncoderCore.stop();
                    break;
                case MSG_SIGNAL_KEY:
                    mVideoEncoderCore.signalKeyFrame();
                    break;
                case MSG_SIGNAL_EOS:
                    mVideoEncoderCore.signalEndOfStream();
                    break;
                default:
                    // An unknown message code throws on the handler thread.
                    throw new RuntimeException("Unhandled msg what = " + what);
            }

            return result;
        }
    };

    public void signalEndOfStream() {
        try {
            // Put from the calling thread rather than through a message, because a preview core
            // may be blocking the handler thread; this -2 ends its loop. SynchronousQueue.put
            // blocks the caller until a consumer takes the value.
            mSyncQueue.put(new Long(-2));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mVideoEncoderHandler.obtainMessage(MSG_SIGNAL_EOS).sendToTarget();
    }

    public void signalKeyFrame() {
        mVideoEncoderHandler.obtainMessage(MSG_SIGNAL_KEY).sendToTarget();
    }

    public void stop() {
        // The EOS marker is handed over first (a blocking put), so the stop message is handled
        // after the EOS message on the handler thread.
        signalEndOfStream();
        mVideoEncoderHandler.obtainMessage(MSG_STOP_ENCODER).sendToTarget();
    }

    public Surface getEncoderInputSurface() {
        // Any core that is not a VideoEncoderCore is cast to VideoPreviewerCore.
        return (mVideoEncoderCore instanceof VideoEncoderCore) ? ((VideoEncoderCore) mVideoEncoderCore).getInputSurface() :
                ((VideoPreviewerCore) mVideoEncoderCore).getInputSurface();
    }

    public void setTrackIndex(int trackIndex) {
        if (mVideoEncoderCore instanceof VideoEncoderCore) {
            ((VideoEncoderCore) mVideoEncoderCore).setTrackIndex(trackIndex);
        }
    }

    public int addTrack(MediaFormat trackFormat) {
        return (mVideoEncoderCore instanceof VideoEncoderCore) ? ((VideoEncoderCore) mVideoEncoderCore).addTrack(trackFormat) : -1;
    }

}
