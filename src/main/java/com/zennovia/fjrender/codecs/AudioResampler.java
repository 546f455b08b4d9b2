/*
 * Re-encodes the audio track of a source file into an MPEG-4 file as 48 kHz stereo AAC.
 * configure() must run first. It builds the extractor and decoder, a resampler set from the
 * source's sample rate and channel count, the started encoder, and the muxer. run() then drives
 * decode(), which feeds extracted samples to the decoder and passes each decoded buffer through
 * the resampler into feedEncoder(). feedEncoder() queues the buffer and drains encoded output to
 * the muxer. Extraction ends after 30 seconds of source, and release() frees everything when run()
 * ends.
 */
package com.zennovia.fjrender.codecs;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.fjrender.audioprocessors.AudioProcessorResampler;
import com.zennovia.fjrender.helpers.MediaHelper;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioResampler implements Runnable {
    /**
     * How long to wait for the next buffer to be available.
     */
    private static final int TIMEOUT_USEC = 10000;

    private static final int DEQUEUE_TIMEOUT_USEC = 10000;
    private static final String MIME_TYPE_AUDIO = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 48000;
    private static final int BIT_RATE_AUDIO = 192000;

    private static final int CHANNEL_COUNT = 2;
    private static final String TAG = AudioResampler.class.getSimpleName();

    private String mDestinationFile;

    /**
     * Shared between decoder output and encoder input. decode() fills it from the decoder and
     * overwrites size with the resampled byte count, and feedEncoder() reuses its time and end
     * flag.
     */
    private MediaCodec.BufferInfo mAudioBufferInfo;
    private MediaCodec mAudioEncoder;
    private int mAudioTrackIndex;
    private MediaFormat mAudioFormat;
    private MediaMuxer mMuxer;
    private MediaCodec mDecoder;
    private MediaExtractor mExtractor;
    private MediaFormat mMediaFormat;
    private int mTrackIndex;
    private boolean mStopped;
    /**
     * Set once the next sample lies past 30 s; the following extractQueueBuffer call then sends
     * end of stream.
     */
    private boolean mExtractorDone;
    private boolean mInputDone;

    private String mSourceFile;

    private AudioProcessorResampler mResampler;

    private int mSourceSampleRate;
    private ByteBuffer mAudioOutputBuffer;

    public AudioResampler() {

    }

    public void setSourceFile(String sourceFile) {
        mSourceFile = sourceFile;
    }

    public void setDestinationFile(String destinationFile) {
        mDestinationFile = destinationFile;
    }

    public void configure() {
        // Decoder first, then the encoder (which also starts it), then the muxer. The muxer track
        // is only added later, when the encoder reports its output format.
        configureDecoder();
        configureEncoder();
        try {
            mMuxer = new MediaMuxer(mDestinationFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void configureDecoder() {
        mExtractor = MediaHelper.createExtractor(mSourceFile);
        mTrackIndex = MediaHelper.selectTrack(mExtractor, "audio");
        // Negative when the file has no audio track; the extractor is released before throwing.
        if (mTrackIndex < 0) {
            mExtractor.release();
            mExtractor = null;
            throw new RuntimeException("No " + "audio" + " track found in " + mSourceFile);
        }
        mExtractor.selectTrack(mTrackIndex);


        mMediaFormat = mExtractor.getTrackFormat(mTrackIndex);

        try {
            MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            // The decoder is chosen from the MIME type alone; the full track format is applied by
            // mDecoder.configure at the end.
            MediaFormat decoderFormat = new MediaFormat();
            decoderFormat.setString(MediaFormat.KEY_MIME, mMediaFormat.getString(MediaFormat.KEY_MIME));
            String name = mcl.findDecoderForFormat(decoderFormat);
            mDecoder = MediaCodec.createByCodecName(name);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "audio format: ");
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "\tchannel-count " + mMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "\tmime " + mMediaFormat.getString(MediaFormat.KEY_MIME));
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "\tsample-rate " + mMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));

        // The source rate and channel count configure the resampler, which decode() runs on every
        // decoded buffer.
        mSourceSampleRate = mMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        mResampler = new AudioProcessorResampler();
        mResampler.setSourceSampleRate(mSourceSampleRate);
        mResampler.setChannelCount(mMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        mResampler.configure();

        mDecoder.configure(mMediaFormat, null, null, 0);
    }

    private void configureEncoder() {
        mAudioBufferInfo = new MediaCodec.BufferInfo();

        mAudioFormat = new MediaFormat();
        mAudioFormat.setString(MediaFormat.KEY_MIME, MIME_TYPE_AUDIO);
        mAudioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
        mAudioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNEL_COUNT);
        mAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE_AUDIO);
//set audio formats
        mAudioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 9216);

        try {
            MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            String audioName = mcl.findEncoderForFormat(mAudioFormat);
            mAudioEncoder = MediaCodec.createByCodecName(audioName);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        mAudioEncoder.configure(mAudioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // The encoder starts here, while the decoder only starts in decode(), so configure() must
        // precede run().
        mAudioEncoder.start();
    }


    protected void release() {

        if (mDecoder != null) {
            try {
                // flush and stop throw IllegalStateException when the codec is not running, for
                // example if decode() never started it; release() still follows.
                mDecoder.flush();
                mDecoder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mDecoder.release();
            mDecoder = null;
        }

        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }

        if (mAudioEncoder != null) {
            mAudioEncoder.release();
            mAudioEncoder = null;

        }

        if (mMuxer != null) {

            mMuxer.release();
            mMuxer = null;
        }
    }

    protected void extractQueueBuffer() {
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "extract queue buffer");

        // Waits up to 10 ms. With no free input buffer, this pass queues nothing and decode()
        // tries again on its next loop.
        int inputBufIndex = mDecoder.dequeueInputBuffer(TIMEOUT_USEC);

        if (inputBufIndex >= 0) {
            ByteBuffer inputBuf = mDecoder.getInputBuffer(inputBufIndex);
            assert inputBuf != null;
            // Returns -1 once the extractor has no more samples, which leads to the end-of-stream
            // branch below.
            int chunkSize = mExtractor.readSampleData(inputBuf, 0);
            // When mExtractorDone is set, the sample just read is discarded and end of stream is
            // queued instead.
            if (chunkSize >= 0 && !mExtractorDone) {

                if (mExtractor.getSampleTrackIndex() != mTrackIndex) {
                    FJLog.warn(TAG, "WEIRD: got sample from track " +
                            mExtractor.getSampleTrackIndex() + ", expected " + mTrackIndex);
                }
                long presentationTime = mExtractor.getSampleTime();

                FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Extractor presentationTime: " + presentationTime);

                mDecoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTime, 0);
                mExtractor.advance();
                // Sample times are in microseconds, so 30000000 is 30 s. A 45 s source stops after
                // its last sample at or before 30 s. A 10 s source reaches -1 here and ends
                // through readSampleData returning -1.
                if (mExtractor.getSampleTime() > 30000000) {
// stop extracting past 30 seconds
                    mExtractorDone = true;
                }
            } else {
                // An empty buffer carrying only the end flag. mInputDone stops further input while
                // output keeps draining.
                mDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                mInputDone = true;
            }
        }

    }


    protected void decode() {
        // The decoder starts here, after configure() has applied its format.
        mDecoder.start();

        boolean outputDone = false;
        mInputDone = false;
        mExtractorDone = false;

        while (!outputDone && !mStopped) {

            if (!mInputDone) {
                extractQueueBuffer();
            }

            // Negative statuses, such as try-again or a format change, are skipped, and the loop
            // keeps feeding input.
            int decoderStatus = mDecoder.dequeueOutputBuffer(mAudioBufferInfo, DEQUEUE_TIMEOUT_USEC);

            if (decoderStatus >= 0) {
                // The end-flagged buffer is still resampled and passed on, so the encoder receives
                // the end flag with it.
                if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }
                FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "BufferInfo size: " + mAudioBufferInfo.size);
                mAudioOutputBuffer = mDecoder.getOutputBuffer(decoderStatus);
                // Only the position is set here; the limit from getOutputBuffer bounds the data
                // copied below.
                mAudioOutputBuffer.position(mAudioBufferInfo.offset);
                //Create a deep copy to avoid reference modification
                ByteBuffer buffer = MediaHelper.deepCopy(mAudioOutputBuffer);


                // The resampler's returned byte count replaces the decoder size, and feedEncoder
                // queues exactly that many bytes.
                mAudioBufferInfo.size = mResampler.process(buffer, null);


                feedEncoder(buffer);
                // Released only after feedEncoder returns, which for the end buffer is after the
                // encoder drained and the muxer stopped.
                mDecoder.releaseOutputBuffer(decoderStatus, false);
            }

        }
    }


    /**
     * Sending to encoder
     */
    private void feedEncoder(ByteBuffer buffer) {
        boolean queued = false;
        boolean endOfStream = (mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        boolean encoderDone = false;
        // Repeats until the chunk is queued and, at end of stream, until the encoder has drained.
        // Each pass also drains one encoder output, so the encoder can free input buffers.
        while (!queued || (endOfStream && !encoderDone)) {
            // Once queued, input dequeue is skipped, and later passes only drain output until the
            // end flag comes back.
            int encoderInputBufferIndex = queued ? MediaCodec.INFO_TRY_AGAIN_LATER
                    : mAudioEncoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_USEC);

            if (encoderInputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "no input buffer");
            } else {

                ByteBuffer encoderInputBuffer = mAudioEncoder.getInputBuffer(encoderInputBufferIndex);

                // A negative size leaves the input buffer unqueued, so the loop asks for another.
                if (mAudioBufferInfo.size >= 0) {
                    assert encoderInputBuffer != null;

                    // put copies the copy's remaining bytes from its position. Position 0 and
                    // limit size then mark the span that is queued.
                    encoderInputBuffer.put(buffer);
                    encoderInputBuffer.position(0);
                    encoderInputBuffer.limit(mAudioBufferInfo.size);

                    mAudioEncoder.queueInputBuffer(encoderInputBufferIndex, 0, mAudioBufferInfo.size, mAudioBufferInfo.presentationTimeUs,
                            endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    queued = true;
                }
            }
            MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();
            //check output buffer
            int encoderOutputBufferIndex = mAudioEncoder.dequeueOutputBuffer(outputInfo, TIMEOUT_USEC);
            if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "no output buffer");

            } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                MediaFormat newFormat = mAudioEncoder.getOutputFormat();
                // The track must be added and the muxer started here, before any writeSampleData
                // call.
                mAudioTrackIndex = mMuxer.addTrack(newFormat);
                mMuxer.start();

            } else {
                ByteBuffer encodedData = mAudioEncoder.getOutputBuffer(encoderOutputBufferIndex);

                if ((outputInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                } else if ((outputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "End Of Stream");
                    // Stopping the muxer finalizes the file, and encoderDone ends the loop for the
                    // end-of-stream chunk.
                    mMuxer.stop();
                    encoderDone = true;

                } else if (outputInfo.size != 0 && encodedData != null) {
                    FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "Returned buffer for time: " + outputInfo.presentationTimeUs);

                    mMuxer.writeSampleData(mAudioTrackIndex, encodedData, outputInfo);

                }
                // Every dequeued output buffer, whether config, end or data, is handed back to the
                // encoder.
                mAudioEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
            }
        }
    }

    @Override
    public void run() {
        try {
            decode();
        } finally {
            release();
        }
    }
}
