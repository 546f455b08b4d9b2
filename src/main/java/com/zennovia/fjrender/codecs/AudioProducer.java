/*
 * Generates silent audio frames for a clip and paces them against the renderer and the encoder.
 * decode() walks clip time from zero towards the duration in steps of the orchestrator's audio
 * frame duration. Each pass hands a copy of a zero-filled buffer (ByteBuffer.allocate zero-fills)
 * to the decoder listener and waits for the renderer. For a primary clip, it also blocks on the
 * synchronous queue until the encoder takes the frame. setChannelCount must come before
 * configure(), and setDuration only takes effect after it, since configure() reloads the duration
 * from the clip.
 */
package com.zennovia.fjrender.codecs;

import android.media.MediaCodec;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.fjrender.helpers.MediaHelper;
import com.zennovia.fjrender.helpers.Utils;
import com.zennovia.fjrender.orchestrator.AudioClip;
import com.zennovia.fjrender.orchestrator.Clip;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.SynchronousQueue;

public class AudioProducer extends BaseDecoder {
    private static final String TAG = AudioProducer.class.getSimpleName();

    private SynchronousQueue<AudioOutput> mSyncQueue;

    private AudioDecoder.AudioDecoderListener mDecoderListener;

    private int mChannelCount;

    /**
     * Template frame that every output copies through MediaHelper.deepCopy, rather than sharing
     * the buffer itself.
     */
    private ByteBuffer mEmptyBuffer;
    private int mSamplingRate;
    private long mDuration;
    private long mPresentationTime;

    public AudioProducer(Clip clip, SynchronousQueue<AudioOutput> encoderSyncObject) {
        super(clip);
        mSyncQueue = encoderSyncObject;
    }

    @Override
    protected void preConfigure() {
    }

    @Override
    public void configure() {
        mDuration = mClip.getDuration();
        mPresentationTime = 0L;
        //TODO Allocated memory for buffer, test for optimal size
        mEmptyBuffer = ByteBuffer.allocate(16 * 2048);
        mEmptyBuffer.position(0);
        mEmptyBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Frames hold 2048 bytes per channel, so stereo gives 4096. The 32768-byte capacity fits
        // up to 16 channels before limit() throws, and a channel count of 0 gives empty frames.
        mEmptyBuffer.limit(2048 * mChannelCount);
    }

    @Override
    protected void release() {

    }

    @Override
    protected void decode() {
        boolean inputDone = false;
        while (!mStopped && !inputDone) {

            // The bound is the duration minus half a frame duration, checked with a tolerance of
            // 500. Leaving the loop here queues no -2 end marker to the encoder.
            if (!Utils.lessOrEqualTolerance(mPresentationTime, mDuration - mOrchestrator.getAudioFrameDuration() / 2, 500))
                break;

            mDecodedFrames++;
            FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Decoded Frame " + mDecodedFrames);
            long sampleTime = mPresentationTime;
            FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Buffer presentationTime: " + sampleTime);
            //calculate presentation time based on clip
            long presentationTime = mOrchestrator.getAudioPresentationTime((AudioClip) mClip, sampleTime);
            MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();
            outputBufferInfo.presentationTimeUs = presentationTime;
            outputBufferInfo.size = mEmptyBuffer.limit();

            AudioOutput audioOutput = new AudioOutput();
            audioOutput.setBufferInfo(outputBufferInfo);
            audioOutput.setOutputBuffer(MediaHelper.deepCopy(mEmptyBuffer));
            // EOS 1 marks an ordinary frame; only the orchestrator's -1 time below turns it into
            // the -2 end marker.
            audioOutput.setEOS(1);

            // A -1 time ends the clip. The -2 frame skips the listener and the renderer, but a
            // primary clip still queues it, so the encoder sees the end.
            if (presentationTime == -1) {
                inputDone = true;
                audioOutput.setEOS(-2);
            } else {
                mDecoderListener.onAudioDecoderFrameAvailable(audioOutput.getOutputBuffer(), mClip.isPrimary());
                waitForRenderer(presentationTime);
            }

            if (mClip.isPrimary()) {
                waitForEncoder(audioOutput);
            }

            // Advances in clip time, not mapped time. For example, a frame duration of 20000 gives
            // positions 0, 20000 and 40000.
            mPresentationTime += mOrchestrator.getAudioFrameDuration();
        }
        // Runs however the loop ended: stop, bound, -1 time or interrupt.
        mDecoderListener.onAudioDecoderFinished((AudioClip) mClip);
        mOrchestrator.stopAudioClip((AudioClip) mClip);
    }

    /**
     * put blocks until the encoder takes the frame, which paces this producer to the encoder. If
     * interrupted, the frame is dropped and the loop stops.
     */
    protected void waitForEncoder(AudioOutput audioOutput) {
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Put to queue frame no " + audioOutput.getBufferInfo().presentationTimeUs);
        try {
            mSyncQueue.put(audioOutput);
        } catch (InterruptedException e) {
            e.printStackTrace();
            mStopped = true;
        }
    }

    public void setDecoderListener(AudioDecoder.AudioDecoderListener decoderListener) {
        mDecoderListener = decoderListener;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setChannelCount(int channelCount) {
        mChannelCount = channelCount;
    }
}
