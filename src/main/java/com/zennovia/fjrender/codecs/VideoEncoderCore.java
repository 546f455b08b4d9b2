/*
 * Encodes frames drawn into a MediaCodec input surface and writes them into a WebM file for VP8 or
 * an MP4 file otherwise, through a MediaMuxer. The codec runs with callbacks. After handling each
 * output buffer, the callback takes the next presentation time from the shared SynchronousQueue,
 * so each producer's put waits until the encoder emits a buffer. The time -1 means: don't write
 * the next buffer, and request a sync frame. Once -2 is held, no more times are taken. Until a
 * track is added, its index set and startMuxer called, encoded buffers are released without being
 * written.
 */
package com.zennovia.fjrender.codecs;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.renderscript.RenderScript;
import android.view.Surface;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.fjrender.RenderRequest;
import com.zennovia.media.Camera.Helpers.FJCodecProfile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.SynchronousQueue;

public class VideoEncoderCore extends BaseVideoEncoderCore {
    private static final String TAG = VideoEncoderCore.class.getSimpleName();
    /**
     * Guards output buffer handling. signalKeyFrame waits on it and is woken when a key-frame or
     * end-of-stream buffer comes out.
     */
    private final Object mSyncEncodeFrame;
    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private Surface mEncoderInputSurface;
    private int mVideoTrackIndex;
    /**
     * Set only by startMuxer; while false, output buffers are dropped and not counted.
     */
    private boolean mMuxerStarted;

    public VideoEncoderCore(SynchronousQueue<Long> syncQueue, RenderScript rs, RenderRequest request) {
        super(syncQueue, rs, request);
        mSyncEncodeFrame = new Object();
        try {
            initVideoEncoder();
        } catch (IOException e) {
            throw new IllegalStateException("Could not create video encoder", e);
        }
    }

    public MediaMuxer getMuxer() {
        return mMuxer;
    }

    public void startMuxer() {
        if (!mMuxerStarted) {
            mMuxer.start();
            mMuxerStarted = true;
        }
    }

    public void initVideoEncoder() throws IOException {
        FJCodecProfile profile = FJCodecProfile.get(mRenderRequest.getCamcorderProfile().quality);
        mEncoder = profile.createVideoEncoder();
        mMuxer = new MediaMuxer(mRenderRequest.getOutputFile().getAbsolutePath(), profile.getProfile().videoCodec == MediaRecorder.VideoEncoder.VP8 ?
                MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM : MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        MediaFormat video_format = profile.getVideoFormat();
        // Surface color format is the one that matches input through createInputSurface. An
        // I-frame interval of 1 asks for a key frame about every second.
        video_format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        video_format.setInteger(MediaFormat.KEY_BIT_RATE, mRenderRequest.getCamcorderProfile().videoBitRate);
        video_format.setInteger(MediaFormat.KEY_FRAME_RATE, mRenderRequest.getCamcorderProfile().videoFrameRate);
        video_format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mEncoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);

        mEncoder.configure(video_format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Called after configure and before the codec is started in start(), as MediaCodec
        // requires for surface input.
        mEncoderInputSurface = mEncoder.createInputSurface();
        mEncoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
                // Input comes from the input surface
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {
                if (!mStopped) {
                    synchronized (mSyncEncodeFrame) {
                        ByteBuffer data = mediaCodec.getOutputBuffer(i);
                        // Codec config data gets size 0, so it is not written as a sample.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            bufferInfo.size = 0;
                        }
                        if (bufferInfo.size != 0 && mMuxerStarted) {
                            data.position(bufferInfo.offset);
                            data.limit(bufferInfo.offset + bufferInfo.size);
                            // The codec's own timestamp is replaced by the time taken at the end
                            // of the previous callback. For example, if the callback for buffer N
                            // took 33333, buffer N+1 is written at 33333.
                            bufferInfo.presentationTimeUs = mPresentationTime;

                            FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Buffer presentationTime: " + bufferInfo.presentationTimeUs);

                            // With time -1 the buffer is counted but not written to the muxer.
                            if (mPresentationTime > -1) {
                                mMuxer.writeSampleData(mVideoTrackIndex, data, bufferInfo);
                            }
                            mEncodedFrames++;
                        }
                        mediaCodec.releaseOutputBuffer(i, false);

                        // On EOS it returns before the take below, so no further time is consumed
                        // after the last buffer.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "End Of Stream");
                            mSyncEncodeFrame.notifyAll();
                            return;
                        } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                            mSyncEncodeFrame.notifyAll();
                        }
                    }
                    try {
                        // Once -2 has been taken, the callback stops taking, so it never blocks on
                        // an empty queue after end of stream.
                        if (mPresentationTime != -2) {
                            mPresentationTime = mSyncQueue.take();
                        }
                        // A -1 asks the codec for a sync frame, so the next written buffer can
                        // start cleanly.
                        if (mPresentationTime == -1) {
                            Bundle params = new Bundle();
                            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                            mediaCodec.setParameters(params);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            }

            @Override
            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
                // Passes the codec's actual output format to the listener; this is the format
                // addTrack needs.
                if (onEncoderListener != null) {
                    onEncoderListener.onVideoFormatChanged(mediaFormat);
                }
            }
        });
    }

    public Surface getInputSurface() {
        return mEncoderInputSurface;
    }

    @Override
    public void signalKeyFrame() {
        // wait releases the lock, so the output callback can enter and notify. The method returns
        // after a key frame or EOS buffer, or after 500 ms.
        synchronized (mSyncEncodeFrame) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            mEncoder.setParameters(params);
            try {
                mSyncEncodeFrame.wait(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stop() {
        super.stop();
        // After the codec stops, the muxer is stopped and release() frees both and sets them to
        // null, so the core cannot be used again.
        mEncoder.flush();
        mEncoder.stop();
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Video encoded frames: " + mEncodedFrames);
        mMuxer.stop();
        this.release();
    }

    @Override
    public void start() {
        mEncoder.start();
        super.start();
    }

    @Override
    public void release() {
        super.release();
        if (mEncoder != null) {
            mEncoder.release();
            mEncoder = null;
        }
        if (mMuxer != null) {
            mMuxer.release();
            mMuxer = null;
        }
    }

    @Override
    public void signalEndOfStream() {
        // With surface input, this makes the codec finish its pending frames and then emit a
        // buffer flagged END_OF_STREAM.
        mEncoder.signalEndOfInputStream();
    }

    public void setTrackIndex(int trackId) {
        mVideoTrackIndex = trackId;
    }

    public int addTrack(MediaFormat trackFormat) {
        return mMuxer.addTrack(trackFormat);
    }

    public interface OnEncoderListener {
        void onEncoderStart();
        void onEncoderStop();
        void onVideoFormatChanged(MediaFormat format);
    }
}
