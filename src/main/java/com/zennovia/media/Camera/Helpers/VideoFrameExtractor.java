/*
 * Decodes a single frame of a video file into a Bitmap, using MediaExtractor, MediaCodec and an
 * offscreen OpenGL surface. The static entry point creates an instance, which starts a dedicated
 * handler thread, and then runs fixed steps in order. It selects the video track, then sizes and
 * builds the GL surface on the handler thread. It then creates a decoder that renders into that
 * surface, and seeks and feeds samples until one frame is drawn. The frame-available callback on
 * the GL thread copies the pixels into a shared buffer and notifies a lock that the caller thread
 * waits on. Release tears down the codec, GL and extractor objects and then stops the handler
 * thread.
 */
package com.zennovia.media.Camera.Helpers;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.media.Camera.Recorder.gles.EglCore;
import com.zennovia.media.Camera.Recorder.gles.FullFrameRect;
import com.zennovia.media.Camera.Recorder.gles.OffscreenSurface;
import com.zennovia.media.Camera.Recorder.gles.Texture2dProgram;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * To extract frames from video files using mediacodec.
 * <p>
 * To get the normal size frame
 * <pre>
 * Bitmap bitmap = VideoFrameExtractor.getFrame(file, 10000, VideoFrameExtractor.KIND_NORMAL_FRAME);
 * </pre>
 * To get the frame which width is 512 pixels
 * <pre>
 * Bitmap bitmap = VideoFrameExtractor.getFrame(file, 10000, VideoFrameExtractor.KIND_MINI_FRAME);
 * </pre>
 * To get the frame which width is 768 pixels
 * <pre>
 * Bitmap bitmap = VideoFrameExtractor.getFrame(file, 10000, VideoFrameExtractor.KIND_LARGE_FRAME);
 * </pre>
 */
public class VideoFrameExtractor {
    private static final String TAG = VideoFrameExtractor.class.getSimpleName();

    /**
     * Target widths for the mini and large kinds; initSurface scales the height from the source
     * aspect ratio.
     */
    private static final int MINI_FRAME_WIDTH = 512;
    private static final int LARGE_FRAME_WIDTH = 768;

    /**
     * The target frame kind: normal frame.
     */
    public static final int KIND_NORMAL_FRAME = 0;

    public static final int KIND_MINI_FRAME = 1;

    public static final int KIND_LARGE_FRAME = 2;

    /**
     * Upper bound in milliseconds for each wait on mGLSyncObject: once for GL setup and once per
     * rendered frame.
     */
    private static final int WAIT_MAX_MILLS = 1000;
    /**
     * decodeFrame retries while its counter is at most this value, so it makes up to 11
     * seek-and-decode attempts.
     */
    private static final int DEQUEUE_MAX_TRIES = 10;
    /**
     * Timeout for each dequeueInputBuffer and dequeueOutputBuffer call, which is 10 ms.
     */
    private static final int DEQUEUE_TIMEOUT_USEC = 10000;

    private final File mVideoFile;
    /**
     * Filled by getTransformMatrix for each frame, so the blit samples the external texture as the
     * SurfaceTexture prescribes.
     */
    private final float[] mTmpMatrix = new float[16];
    private Handler mOpenGLHandler; // 用来处理opengl相关的handler
    /**
     * Its Looper runs the GL setup. Because the SurfaceTexture is created there, the
     * frame-available callbacks also arrive on this thread.
     */
    private HandlerThread mOpenGLHandlerThread;

    private MediaCodec mMediaCodec;
    private MediaExtractor mMediaExtractor;
    private MediaFormat mMediaFormat;
    private Surface mOutputSurface;
    private SurfaceTexture mOutputTexture;
    private OffscreenSurface mOffscreenSurface;
    private FullFrameRect mFullFrameBlit;
    private EglCore mEglCore;
    private int mTextureId;
    /**
     * Set once the codec has started, so that release only flushes and stops a running codec.
     */
    private boolean mStarted;
    private int mTargetWidth;
    private int mTargetHeight;
    /**
     * Pixels of the drawn frame, written on the GL thread and read by decodeFrame after its wait.
     * It is reset to null before decoding, so only a frame from this decode is used.
     */
    private ByteBuffer mBuffer;
    /**
     * Lock shared by the caller thread and the GL thread. The GL side calls notifyAll after setup
     * and after each frame it reads back.
     */
    private final Object mGLSyncObject = new Object();

    /**
     * To extract specific frame from a specific video file.
     *
     * @param src  The video file
     * @param time Time in microseconds which desired to extract frame
     * @param kind The frame kind which describes that you want normal frame or mini frame or large frame.
     * @return Specific frame bitmap
     */
    public static Bitmap getFrame(File src, long time, int kind) {
        // Each call uses a fresh instance with its own handler thread. The finally block releases
        // it whether or not extraction threw, and null is returned on any failure.
        VideoFrameExtractor extractor = new VideoFrameExtractor(src);
        Bitmap bitmap = null;
        try {
            bitmap = extractor.extractFrame(time, kind);
        } catch (Exception e) {
            FJLog.error(TAG, "VideoFrameExtractor getFrame failed!", e);
        } finally {
            extractor.release();
        }
        return bitmap;
    }

    /**
     * Constructor
     */
    private VideoFrameExtractor(File videoFile) {
        mVideoFile = videoFile;
        initHandler();
    }

    /**
     * To release resources
     */
    private void release() {
        try {
            // flush and stop apply only to a started codec; a codec that failed before start is
            // just released further down.
            if (mMediaCodec != null && mStarted) {
                mMediaCodec.flush();
                mMediaCodec.stop();
            }
            // GL objects are released before the EglCore they were created with.
            if (mOffscreenSurface != null) {
                mOffscreenSurface.release();
                mOffscreenSurface = null;
            }

            if (mFullFrameBlit != null) {
                mFullFrameBlit.release(false);
                mFullFrameBlit = null;
            }
            if (mOutputTexture != null) {
                mOutputTexture.setOnFrameAvailableListener(null);
                mOutputTexture.release();
                mOutputTexture = null;
            }
            if (mEglCore != null) {
                mEglCore.release();
                mEglCore = null;
            }
            if (mMediaCodec != null) {
                mMediaCodec.release();
                mMediaCodec = null;
            }
            if (mMediaExtractor != null) {
                mMediaExtractor.release();
                mMediaExtractor = null;
            }
            if (mOutputSurface != null) {
                mOutputSurface.release();
                mOutputSurface = null;
            }
        } finally {
            // Runs even if a release call throws, so the handler thread is still asked to quit.
            stopHandler();
        }
    }

    /**
     * To extract frame
     *
     * @param timeUs Time in microseconds
     * @param kind   The expected frame bitmap kind
     * @return The frame bitmap
     */
    private Bitmap extractFrame(long timeUs, int kind) {
        Bitmap bitmap = null;
        // A missing or unreadable file yields null without creating any codec.
        if (mVideoFile.exists() && mVideoFile.canRead()) {
            try {
                // Order matters: the surface size comes from the track format, and the decoder is
                // configured with the surface that initSurface creates.
                initExtractor();
                initSurface(kind);
                initDecoderAndConfigure();
                bitmap = decodeFrame(timeUs);
            } catch (IOException e) {
                FJLog.error(TAG, "VideoFrameExtractor extractFrame failed!", e);
            }
        }
        return bitmap;
    }

    /**
     * To decode frame
     */
    private Bitmap decodeFrame(long timeUs) {
        Bitmap resBitmap = null;
        mMediaCodec.start();
        mStarted = true;
        boolean success = false;
        mBuffer = null;
        int tries = 0;
        do {
            tries++;
            // SEEK_TO_CLOSEST_SYNC moves to a sync sample near timeUs, so the decoded frame is
            // that sync frame rather than the exact timestamp. Each retry seeks to the same spot
            // again.
            mMediaExtractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            success = extractQueueBuffer();
        } while (!success && tries <= DEQUEUE_MAX_TRIES);

        // A failure after the loop means every attempt was used. A reported success with no buffer
        // means the wait ended before the callback filled mBuffer.
        if (!success && tries > DEQUEUE_MAX_TRIES) {
            FJLog.error(TAG, "VideoFrameExtractor decodeFrame exceed max tries!");
        } else {
            if (mBuffer == null) {
                FJLog.error(TAG, "VideoFrameExtractor decodeFrame failed!");
            }
        }
        if (success && mBuffer != null) {
            // The buffer holds the pixels read from the offscreen surface, which has the same
            // width and height, and they are copied as ARGB_8888.
            Bitmap bmp = Bitmap.createBitmap(mTargetWidth, mTargetHeight, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(mBuffer);
            // GL pixels are read bottom-up, so flip vertically
            Matrix matrix = new Matrix();
            matrix.preScale(1.0f, -1.0f);
            Bitmap fixBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
            resBitmap = fixBmp;
            // Only the flipped copy is returned, so the intermediate bitmap is freed at once.
            bmp.recycle();
        }
        return resBitmap;
    }

    /**
     * To init extractor
     *
     * @throws IOException
     */
    private void initExtractor() throws IOException {
        mMediaExtractor = new MediaExtractor();
        mMediaExtractor.setDataSource(mVideoFile.getAbsolutePath());
        // Picks the first track whose MIME type contains "video". If none does, no track is
        // selected and mMediaFormat keeps the last track's format.
        for (int i = 0; i < mMediaExtractor.getTrackCount(); i++) {
            mMediaFormat = mMediaExtractor.getTrackFormat(i);
            if (mMediaFormat.getString(MediaFormat.KEY_MIME).contains("video")) {
                mMediaExtractor.selectTrack(i);
                break;
            }
        }
    }

    /**
     * To init decoder and configure it
     *
     * @throws IOException
     */
    private void initDecoderAndConfigure() throws IOException {
        // Only the MIME type goes into the lookup format, so the decoder is chosen by codec type
        // alone; configure then uses the full track format.
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, mMediaFormat.getString(MediaFormat.KEY_MIME));
        String decoderName = mediaCodecList.findDecoderForFormat(mediaFormat);
        mMediaCodec = MediaCodec.createByCodecName(decoderName);
        // Passing mOutputSurface, which the runnable posted by initSurface created, makes the
        // decoder render into the SurfaceTexture instead of handing back bytes.
        mMediaCodec.configure(mMediaFormat, mOutputSurface, null, 0);
    }

    /**
     * To init surface and texture
     */
    private void initSurface(int kind) {
        final int srcWidth = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        final int srcHeight = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int rotation = 0;
        try {
            // If the format has no KEY_ROTATION, getInteger throws and rotation stays 0.
            rotation = mMediaFormat.getInteger(MediaFormat.KEY_ROTATION);
        } catch (Exception e) {
        }
        // For a 1920x1080 source, KIND_MINI_FRAME gives 512 x (512*1080/1920) = 512x288 and
        // KIND_LARGE_FRAME gives 768x432. Integer division truncates the height.
        switch (kind) {
            case KIND_NORMAL_FRAME:
                mTargetWidth = srcWidth;
                mTargetHeight = srcHeight;
                break;
            case KIND_MINI_FRAME:
                mTargetWidth = MINI_FRAME_WIDTH;
                mTargetHeight = MINI_FRAME_WIDTH * srcHeight / srcWidth;
                break;
            case KIND_LARGE_FRAME:
                mTargetWidth = LARGE_FRAME_WIDTH;
                mTargetHeight = LARGE_FRAME_WIDTH * srcHeight / srcWidth;
                break;
        }
        // A rotation of 90 or 270 degrees swaps the target sides, so the mini example becomes
        // 288x512.
        if (rotation == 90 || rotation == 270) {
            int temp = mTargetWidth;
            mTargetWidth = mTargetHeight;
            mTargetHeight = temp;
        }
        // The EGL core, offscreen surface, blit program and texture are all made on the handler
        // thread, so its context is current there and its Looper gets the frame callbacks.
        mOpenGLHandler.post(new Runnable() {
            @Override
            public void run() {
                mEglCore = new EglCore(null, 1);
                mOffscreenSurface = new OffscreenSurface(mEglCore, mTargetWidth, mTargetHeight);
                mOffscreenSurface.makeCurrent();
                mFullFrameBlit = new FullFrameRect(
                        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
                mTextureId = mFullFrameBlit.createTextureObject();
                mOutputTexture = new SurfaceTexture(mTextureId);
                mOutputSurface = new Surface(mOutputTexture);
                mOutputTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        synchronized (mGLSyncObject) {
                            try {
                                // Makes the offscreen surface current and latches the newest
                                // decoded image into the external texture. It then draws that
                                // image over the full target viewport and reads the pixels back.
                                mOffscreenSurface.makeCurrent();
                                surfaceTexture.updateTexImage();
                                surfaceTexture.getTransformMatrix(mTmpMatrix);
                                GLES20.glViewport(0, 0, mTargetWidth, mTargetHeight);
                                mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
                                mOffscreenSurface.swapBuffers();
                                mBuffer = mOffscreenSurface.readBuffer();
                            } finally {
                                // notifyAll runs even if drawing throws, so the waiting caller
                                // wakes without waiting out its timeout.
                                mGLSyncObject.notifyAll();
                            }
                        }
                    }
                });
                // Signals the waiting initSurface that the surface and texture now exist.
                synchronized (mGLSyncObject) {
                    mGLSyncObject.notifyAll();
                }
            }
        });
        // Blocks the caller until setup signals or 1000 ms pass, because initDecoderAndConfigure
        // needs mOutputSurface next.
        synchronized (mGLSyncObject) {
            try {
                mGLSyncObject.wait(WAIT_MAX_MILLS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queue buffer to decode
     */
    private boolean extractQueueBuffer() {
        final int TIMEOUT_USEC = DEQUEUE_TIMEOUT_USEC;
        boolean success = false;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean outputDone = false;
        boolean inputDone = false;
        boolean sawInputEOS = false;
        int tries = 0;
        while (!outputDone) {
            tries++;
            // Caps one pass at 20 turns; each turn can block on two 10 ms dequeues.
            if (tries > 20) {
                FJLog.debug(TAG, "VideoFrameExtractor extractQueueBuffer exceed 20 loops!");
                break;
            }
            if (!inputDone) {
                int inputIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputIndex);
                    assert inputBuffer != null;
                    int chunkSize = mMediaExtractor.readSampleData(inputBuffer, 0);
                    // When readSampleData returns a negative size, or advance has reported no more
                    // samples, the next free input buffer carries the end-of-stream flag.
                    if (chunkSize >= 0 && !sawInputEOS) {
                        long presentationTimeUs = mMediaExtractor.getSampleTime();
                        mMediaCodec.queueInputBuffer(inputIndex, 0, chunkSize, presentationTimeUs, 0);
                        sawInputEOS = !mMediaExtractor.advance();
                    } else {
                        mMediaCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                }
            }
            int decoderStatus = mMediaCodec.dequeueOutputBuffer(info, TIMEOUT_USEC);
            if (decoderStatus >= 0) {
                // End of stream ends the loop after this buffer, and an empty buffer is released
                // without rendering.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }
                boolean doRender = (info.size != 0);
                // Rendering with true sends the frame to mOutputSurface, which triggers
                // onFrameAvailable on the GL thread.
                mMediaCodec.releaseOutputBuffer(decoderStatus, doRender);
                if (doRender) {
                    synchronized (mGLSyncObject) {
                        boolean isTimeout = false;
                        try {
                            // Returns after the first rendered frame. The wait ends on the
                            // callback's notifyAll or after 1000 ms, and only an interrupt counts
                            // as failure.
                            mGLSyncObject.wait(WAIT_MAX_MILLS);
                        } catch (InterruptedException e) {
                            FJLog.debug(TAG, "VideoFrameExtractor extractQueueBuffer Timed out!");
                            isTimeout = true;
                        }
                        success = !isTimeout;
                        return success;
                    }
                }
            }
        }
        return success;
    }

    private void initHandler() {
        mOpenGLHandlerThread = new HandlerThread("VideoFrameExtractorOpenGLHandler");
        // The thread must be started before getLooper can return its Looper for the handler.
        mOpenGLHandlerThread.start();
        mOpenGLHandler = new Handler(mOpenGLHandlerThread.getLooper());
    }

    private void stopHandler() {
        if (mOpenGLHandlerThread != null) {
            try {
                // quitSafely lets messages that are already due run, and join then waits for the
                // thread to end. An interrupt leaves both fields set.
                mOpenGLHandlerThread.quitSafely();
                mOpenGLHandlerThread.join();
                mOpenGLHandlerThread = null;
                mOpenGLHandler = null;
            } catch (InterruptedException ex) {
            }
        }
    }
}
