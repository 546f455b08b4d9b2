/*
 * Opens the clip's file with MediaExtractor, selects the track matching the clip's mime type, and
 * reads its format and duration. It also creates a MediaCodec decoder by name for that mime type.
 * configure() does only this setup, so a subclass must still call the codec's own configure and
 * start. extractQueueBuffer feeds at most one sample to the codec per call and queues
 * end-of-stream once the file runs out or the clip's crop end is passed. release() stops and frees
 * the codec, then frees the extractor.
 */
package com.zennovia.fjrender.codecs;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.fjrender.helpers.MediaHelper;
import com.zennovia.fjrender.orchestrator.Clip;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class BaseFileDecoder extends BaseDecoder {
    private static final String TAG = BaseFileDecoder.class.getSimpleName();

    protected MediaExtractor mExtractor;
    protected MediaCodec mDecoder;
    /**
     * Read from KEY_DURATION, which MediaFormat gives in microseconds.
     */
    protected long mTrackDuration;
    protected int mTrackIndex;
    protected MediaFormat mMediaFormat;
    /**
     * Set once the extractor's next sample lies past the crop end, so the next input call sends
     * end-of-stream instead of data.
     */
    protected boolean mExtractorDone;
    /**
     * Set once end-of-stream has been queued; subclasses reset it and mExtractorDone before each
     * decode loop.
     */
    protected boolean mInputDone;


    public BaseFileDecoder(Clip clip) {
        super(clip);
    }

    @Override
    protected void preConfigure() {
        mExtractor = MediaHelper.createExtractor(mClip.getFile().getAbsolutePath());
        mTrackIndex = MediaHelper.selectTrack(mExtractor, mClip.getMime());
        // A negative index from the helper means no matching track, and preConfigure fails before
        // any codec is created.
        if (mTrackIndex < 0) {
            throw new RuntimeException("No " + mClip.getMime() + " track found in " + mClip.getFile().getName());
        }
        mExtractor.selectTrack(mTrackIndex);
        mMediaFormat = mExtractor.getTrackFormat(mTrackIndex);
        mTrackDuration = mMediaFormat.getLong(MediaFormat.KEY_DURATION);
        try {
            // The decoder is looked up by mime type alone. On IOException configuration fails.
            MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            MediaFormat format = new MediaFormat();
            format.setString("mime", mMediaFormat.getString("mime"));
            String decoderName = mcl.findDecoderForFormat(format);
            mDecoder = MediaCodec.createByCodecName(decoderName);
        } catch (IOException e) {
            throw new RuntimeException("Could not create decoder for " + mClip.getFile().getName(), e);
        }
    }

    /**
     * Flushes and stops the codec. After a failed decode the codec may refuse both; what the
     * caller frees next is freed anyway.
     */
    protected void stopDecoder() {
        // flush() is called before stop() so pending buffers are dropped first; either one throws
        // IllegalStateException when the codec is not in an executing state.
        try {
            mDecoder.flush();
            mDecoder.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void release() {
        // The null checks let release() run after a preConfigure that failed before the codec or
        // extractor existed.
        if (mDecoder != null) {
            stopDecoder();
            mDecoder.release();
            mDecoder = null;
        }

        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
    }

    @Override
    public void configure() {
        preConfigure();
    }


    protected void extractQueueBuffer() {

        // Feed more data to the decoder.
        FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, "extract queue buffer");
        // A negative index means no input buffer freed up within 10 ms; nothing is read, and the
        // caller's loop tries again on its next pass.
        int inputBufIndex = mDecoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_USEC);
        if (inputBufIndex >= 0) {

            ByteBuffer inputBuf = mDecoder.getInputBuffer(inputBufIndex);
            assert (inputBuf != null);
            // Returns a negative size when the extractor has no more samples.
            int chunkSize = mExtractor.readSampleData(inputBuf, 0);

            // When mExtractorDone is already set, the sample just read is discarded and an empty
            // end-of-stream buffer is queued in its place.
            if (chunkSize < 0 || mExtractorDone ) {
                // End of stream -- send empty frame with EOS flag set.
                mDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                mInputDone = true;
            } else {
                if (mExtractor.getSampleTrackIndex() != mTrackIndex) {
                    FJLog.warn(TAG, "WEIRD: got sample from track " +
                            mExtractor.getSampleTrackIndex() + ", expected " + mTrackIndex);
                }
                long presentationTime = mExtractor.getSampleTime();
                FJLog.debug(FJLog.DEBUG_RENDERER_CODECS, TAG, mClip.getFile().getName() + ": Extractor presentationTime: " + presentationTime);

                mDecoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                        presentationTime, 0 /*flags*/);

                // Advancing before the crop check makes the test look at the next sample. For
                // example, with a crop end of 5,000,000 us and a next sample at 5,033,333 us, the
                // flag is set and the next call sends end-of-stream. At the real end of the file,
                // getSampleTime returns -1, so the flag stays false and readSampleData ends input
                // instead.
                mExtractor.advance();
                long videoCropEnd = mClip.getCropEndTime();
                if (mExtractor.getSampleTime() > videoCropEnd) {
                    mExtractorDone = true;
                }
            }
        }

    }

}
