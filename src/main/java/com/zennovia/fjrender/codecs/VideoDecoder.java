/*
 * Decodes a video clip into an RGBA RenderScript Allocation at the render request's target size.
 * The codec writes to a Surface backed by a SurfaceTexture that lives on a dedicated GL handler
 * thread. Each new frame is drawn through an EGL window surface onto the Allocation's input
 * surface, and the arriving buffer hands the Allocation to the listener. decode() feeds and drains
 * the codec, maps each frame time through the orchestrator, and passes it to the renderer queue
 * and, for the primary clip, to the encoder queue. configure() must run before run(), because it
 * builds the GL objects and the Allocation that the codec is configured with.
 */
package com.zennovia.fjrender.codecs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.view.Surface;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.fjrender.RenderRequest;
import com.zennovia.fjrender.orchestrator.Clip;
import com.zennovia.fjrender.orchestrator.VideoClip;
import com.zennovia.media.Camera.Recorder.gles.EglCore;
import com.zennovia.media.Camera.Recorder.gles.FullFrameRect;
import com.zennovia.media.Camera.Recorder.gles.Texture2dProgram;
import com.zennovia.media.Camera.Recorder.gles.WindowSurface;

import java.util.concurrent.SynchronousQueue;


public class VideoDecoder extends BaseFileDecoder {
    private static final String TAG = VideoDecoder.class.getSimpleName();

    private boolean mNeedCropping;

    public interface OnDecoderListener {

        void onDecoderFrameAvailable(boolean isPrimary, Allocation allocation);

        void onDecoderFinished (VideoClip clip);

    }
    private int mWidth;
    private int mHeight;


    private OnDecoderListener onDecoderListener;
    /**
     * Target size comes from the request's camcorder profile and sets the Allocation's size and
     * the GL viewport.
     */
    private int mTargetWidth;
    private int mTargetHeight;

    private boolean mNeedScaling;

    private Allocation mOutputAllocation;
    private final float[] mTmpMatrix = new float[16];
    private EglCore mEglCore;
    private WindowSurface mAllocationSurface;
    private SurfaceTexture mOutputTexture;
    private Surface mOutputSurface;
    private FullFrameRect mFullFrameBlit;
    private int mTextureId;

    private RenderScript mRs;
    protected SynchronousQueue<Long> mSyncQueue;
    private RenderRequest mRenderRequest;

    /**
     * The decode loop checks this flag, not mStopped. It is raised only from the buffer callback,
     * after stop(), or when the encoder handoff is interrupted, so a stop takes effect only after
     * the next frame reaches the Allocation.
     */
    private volatile boolean mShouldStop;
    private Handler mOpenGLHandler;
    private HandlerThread mOpenGLHandlerThread;


    public VideoDecoder(Clip clip, SynchronousQueue<Long> queue, RenderScript rs, RenderRequest renderRequest ) {
        super (clip);
        mSyncQueue = queue;
        mRs = rs;
        mRenderRequest = renderRequest;
        mTargetWidth = mRenderRequest.getCamcorderProfile().videoFrameWidth;
        mTargetHeight = mRenderRequest.getCamcorderProfile().videoFrameHeight;
        // The GL thread starts in the constructor so that configure() can post setup work to it;
        // stopHandler() ends it during release().
        initHandler();
    }

    private void initHandler() {
        mOpenGLHandlerThread = new HandlerThread("VideoDecoderOpenGLHandler", Process.THREAD_PRIORITY_URGENT_DISPLAY);
        mOpenGLHandlerThread.start();
        mOpenGLHandler = new Handler(mOpenGLHandlerThread.getLooper());
    }

    private void stopHandler() {
        if (mOpenGLHandlerThread != null) {
            try {
                // quitSafely lets messages already posted, such as the GL teardown from release(),
                // run before the looper exits; join() then waits for that thread to finish.
                mOpenGLHandlerThread.quitSafely();
                mOpenGLHandlerThread.join();
                mOpenGLHandlerThread = null;
                mOpenGLHandler = null;
            } catch (InterruptedException e) {}
        }

    }

    public void setOnDecoderListener(OnDecoderListener listener) {
        onDecoderListener = listener;
    }

    @Override
    public void configure() {
        super.configure();
        mWidth = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        mHeight = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // Example: a 1920x1080 source with a 1280x720 target needs scaling.
        mNeedScaling = mWidth != mTargetWidth  || mHeight != mTargetHeight;

        // Example: 1920/1080 and 1280/720 both give about 1.7778, so no cropping; 1440x1080 gives
        // 1.3333 against 1.7778, so cropping is flagged. The 0.000001 tolerance absorbs float
        // rounding.
        float sourceRatio = ((float) mWidth) / mHeight;
        float targetRatio = ((float) mTargetWidth) / mTargetHeight;
        mNeedCropping = Math.abs(sourceRatio - targetRatio) > 0.000001;
        // initScripts sets mOutputSurface on the GL thread, and the codec configure below passes
        // that surface as its output.
        initScripts();

        mDecoder.configure(mMediaFormat, mOutputSurface,  null, 0);
    }



    private void initScripts() {
        Type.Builder tp = new Type.Builder(mRs, Element.RGBA_8888(mRs));
        tp.setX(mTargetWidth);
        tp.setY(mTargetHeight);
        // USAGE_IO_INPUT lets the Allocation receive frames through its own Surface, and
        // USAGE_SCRIPT lets scripts read it; the size is the target size, not the source size.
        mOutputAllocation = Allocation.createTyped(mRs, tp.create(), Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_INPUT);

        mOutputAllocation.setOnBufferAvailableListener(mBufferAvailableListener);
        // Set up the GL context on the handler thread and wait (up to 3s) for it to finish
        mOpenGLHandler.post(new Runnable() {
            @Override
            public void run() {
                // Creating the EGL context, the texture and the SurfaceTexture on this handler
                // thread keeps the context current on the thread whose looper delivers the
                // frame-available callback.
                mEglCore = new EglCore(null, 1);
                mAllocationSurface = new WindowSurface(mEglCore, mOutputAllocation.getSurface(), true);
                mAllocationSurface.makeCurrent();
                mFullFrameBlit = new FullFrameRect(
                        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
                mTextureId = mFullFrameBlit.createTextureObject();

                mOutputTexture = new SurfaceTexture(mTextureId);
                mOutputSurface = new Surface(mOutputTexture);
                mOutputTexture.setOnFrameAvailableListener( new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        // These fields are nulled by the teardown posted in release(), and that
                        // teardown runs on this same thread; the check skips frames that arrive
                        // after it.
                        if (mEglCore != null && mAllocationSurface != null && mFullFrameBlit != null) {

                            mAllocationSurface.makeCurrent();
                            // updateTexImage latches the newest decoded frame into the external
                            // texture. The viewport is set to the target size, so the blit scales
                            // the source frame to fit the Allocation.
                            surfaceTexture.updateTexImage();

                            surfaceTexture.getTransformMatrix(mTmpMatrix);
                            GLES20.glViewport(0, 0, mTargetWidth, mTargetHeight);

                            mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
                            // The SurfaceTexture timestamp is carried over to the EGL surface
                            // before swapBuffers pushes the frame to the Allocation, which then
                            // fires onBufferAvailable.
                            mAllocationSurface.setPresentationTime(surfaceTexture.getTimestamp());
                            mAllocationSurface.swapBuffers();

                        }
                    }
                });

                synchronized(mGLSyncObject) {
                    mGLReady = true;
                    mGLSyncObject.notifyAll();  // We have completed the work.
                }

            }
        });

        synchronized(mGLSyncObject) {
            try {
                // The flag check skips the wait if setup already finished before this thread took
                // the lock. The wait lasts at most 3000 ms and returns whether or not setup has
                // finished.
                if (!mGLReady) {
                    mGLSyncObject.wait(3000);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
    private final Object mGLSyncObject = new Object();
    /**
     * Guarded by mGLSyncObject: written on the GL thread, read on the thread calling configure().
     */
    private boolean mGLReady;

    private Allocation.OnBufferAvailableListener mBufferAvailableListener = new Allocation.OnBufferAvailableListener () {
        @Override
        public void onBufferAvailable(Allocation a) {
            // ioReceive latches the newest buffer into the Allocation before the listener reads
            // it, so the same Allocation object is reused and overwritten on every frame.
            a.ioReceive();
            FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "OnBufferAvailableListener");
            // Called without a null check, so the listener must be set before the first frame
            // arrives.
            onDecoderListener.onDecoderFrameAvailable(mClip.isPrimary(), mOutputAllocation);
            if (mStopped) {
                mShouldStop = true;
            }

        }
    };

    @Override
    protected void decode() {
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "start decoding");

        // Seek to the specified time.
        long videoCropStart = mClip.getCropStartTime();
        // SEEK_TO_CLOSEST_SYNC lands on the sync frame nearest the crop start, which can lie
        // before or after it.
        if (videoCropStart > 0) {
            mExtractor.seekTo(videoCropStart, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }

        mDecoder.start();

        // Loop until the output side is done.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean outputDone = false;
        long presentationTime;
        mInputDone = false;
        mExtractorDone = false;
        int decoderStatus;

        // Ends on an end-of-stream output buffer or when mShouldStop is raised.
        while (!outputDone && !mShouldStop) {

            // If we're not done submitting frames, feed a new one to the decoder.
            if (!mInputDone) {
                extractQueueBuffer();
            }

            // Negative statuses, such as try-again or format changed, are ignored, and the loop
            // simply continues.
            decoderStatus = mDecoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_USEC);
            if (decoderStatus >= 0) {

                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }

                // Using the same flag to release the buffer to the Allocation
                boolean doRender = (info.size != 0);

                if (doRender) {
                    // The time is made relative to the clip's crop start before the orchestrator
                    // maps it. For example, with a crop start of 2,000,000 us and a buffer at
                    // 2,500,000 us, 500,000 is passed.
                    presentationTime = mOrchestrator.getVideoPresentationTime((VideoClip) mClip, info.presentationTimeUs - videoCropStart);
                } else {
                    presentationTime = 0;
                }

                // Rendering sends the frame to mOutputSurface, and the GL blit and Allocation
                // callback then run on other threads.
                mDecoder.releaseOutputBuffer(decoderStatus, doRender);

                // Empty buffers are counted too, so the logged total can exceed the number of
                // rendered frames.
                mDecodedFrames++;
                FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, mClip.getFile().getName() + ": Decoded Frame " +  mDecodedFrames);
                FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Buffer presentationTime: " + info.presentationTimeUs);
                if (doRender){
                    // The renderer handoff comes first and its result is ignored, so a timed-out
                    // secondary frame still lets decoding continue. Only the primary clip then
                    // also blocks on the encoder queue.
                    waitForRenderer(presentationTime);
                    if (mClip.isPrimary())
                        waitForEncoder(presentationTime);

                }
            }

        }
    }

    @Override
    protected void release() {
        // Codec stop; EGL surface, blitter, texture and EGL core are freed in that order on the GL
        // thread, alongside codec release and extractor. The GL thread is joined before the
        // Allocation is destroyed. The listener and orchestrator are told only after everything
        // is freed.
        stopDecoder();
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "release 5");
        // The teardown is posted to the GL thread because the EGL objects must be released where
        // their context is current; it can run while the codec is released below.
        mOpenGLHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAllocationSurface != null) {
                    mAllocationSurface.release();
                    mAllocationSurface = null;
                }
                FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "release 3");
                if (mFullFrameBlit != null) {
                    mFullFrameBlit.release(false);
                    mFullFrameBlit = null;
                }


                FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "release 4");
                if (mOutputTexture  != null) {
                    FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "release 4.1");
                    mOutputTexture.setOnFrameAvailableListener(null);
                    FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "release 4.2");
                    mOutputTexture.release();
                    mOutputTexture = null;
                }

                FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "release 6");
                if (mEglCore != null) {
                    mEglCore.release();
                    mEglCore = null;
                }
            }
        });
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "release 7");
        if (mDecoder != null) {
            mDecoder.release();
            mDecoder = null;
        }
        if (mOutputSurface != null) {
            mOutputSurface.release();
            mOutputSurface = null;
        }

        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
        // Joining the GL thread guarantees the posted teardown has finished before the Allocation
        // it draws into is destroyed.
        stopHandler();
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "release 1");
        if (mOutputAllocation != null) {
            mOutputAllocation.destroy();
            mOutputAllocation = null;
        }
        // Both calls are made without null checks, so the listener and the orchestrator must have
        // been set.
        onDecoderListener.onDecoderFinished((VideoClip) mClip);
        mOrchestrator.stopVideoClip((VideoClip) mClip);
    }


    /**
     * Blocks until the encoder side takes this time, which keeps the primary decoder in step with
     * the encoder one frame at a time.
     */
    protected void waitForEncoder(Long presentationTime) {
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Put to queue frame no " + presentationTime);
        try {
            // Blocks until the encoder side takes this time. If interrupted, the time is not
            // delivered and decoding stops.
            mSyncQueue.put(presentationTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
            mShouldStop = true;
        }

    }
}
