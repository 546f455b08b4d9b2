/*
 * Reads basic stream properties of one media file through Android's MediaExtractor: the pixel size
 * and duration of its first video track, and the duration, channel count, sample rate and bitrate
 * of its first audio track. extractInfo must be called before the getters. It opens a fresh
 * extractor for the video pass and releases it, then opens another for the audio pass. Each pass
 * picks the first track whose MIME type starts with the wanted family. Any key missing from that
 * track's format reads as 0, and every value stays 0 when the file cannot be opened or has no such
 * track.
 */
package com.zennovia.mediaserver.Scanners;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.zennovia.base.Helpers.FJLog;

import java.io.IOException;

public class MediaFormatExtractor {
    private static final String TAG = MediaScanner.class.getSimpleName();

    private int mTrackIndex;

    /**
     * Belongs to whichever pass is running and is released at the end of that pass, so it is not
     * kept between calls.
     */
    private MediaExtractor mExtractor;

    private String mFile;

    private int mWidth = 0;

    private int mHeight = 0;

    private long mVideoTrackDuration;

    private int mAudioChannelCount;

    private int mAudioSampleRate;

    private int mAudioBitrate;
    private long mAudioTrackDuration;

    public MediaFormatExtractor(String file) {
        mFile = file;
    }

    /**
     * Returns an extractor bound to the path, or null once setDataSource has thrown IOException
     * and the extractor has been released, so callers need only a null check.
     */
    private MediaExtractor createExtractor(String file) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file);
        } catch (IOException e) {
            FJLog.error(TAG, "Couldn't set data source " + file);
            extractor.release();
            extractor = null;
        }
        return extractor;
    }

    /**
     * Returns the index of the first track whose MIME type begins with the family followed by a
     * slash, or -1 if none matches; "video" matches "video/avc" but not "audio/mp4a-latm".
     */
    private int selectTrack(MediaExtractor extractor, String mime) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mimeStr = format.getString(MediaFormat.KEY_MIME);
            if (mimeStr.startsWith(mime + "/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * MediaFormat.getInteger throws when the key is absent, so any exception becomes 0, and
     * callers cannot tell a missing value from a real zero.
     */
    private int safeGetIntFromMediaFormat(MediaFormat format, String key) {
        int ret = 0;
        try {
            ret = format.getInteger(key);
        } catch (Exception e) {
            // Missing key: keep the default
        }
        return ret;
    }

    /**
     * Long version of safeGetIntFromMediaFormat, used for durations, which MediaFormat stores as
     * longs in microseconds.
     */
    private long safeGetLongFromMediaFormat(MediaFormat format, String key) {
        long ret = 0;
        try {
            ret = format.getLong(key);
        } catch (Exception e) {
            // Missing key: keep the default
        }
        return ret;
    }

    private void extractVideoInfo() {
        mExtractor = createExtractor(mFile);
        if (mExtractor != null) {
            mTrackIndex = selectTrack(mExtractor, "video");
            if (mTrackIndex < 0) {
                mExtractor.release();
            } else {
                mExtractor.selectTrack(mTrackIndex);
                MediaFormat mVideoFormat = mExtractor.getTrackFormat(mTrackIndex);
                try {
                    mWidth = safeGetIntFromMediaFormat(mVideoFormat, MediaFormat.KEY_WIDTH);
                    mHeight = safeGetIntFromMediaFormat(mVideoFormat, MediaFormat.KEY_HEIGHT);
                    mVideoTrackDuration = safeGetLongFromMediaFormat(mVideoFormat, MediaFormat.KEY_DURATION);
                } catch (NullPointerException ignore) {
                }
                releaseExtractor();
            }
        }
    }

    private void extractAudioInfo() {
        mExtractor = createExtractor(mFile);
        if (mExtractor != null) {
            mTrackIndex = selectTrack(mExtractor, "audio");
            if (mTrackIndex < 0) {
                mExtractor.release();
            } else {
                mExtractor.selectTrack(mTrackIndex);
                MediaFormat mAudioFormat = mExtractor.getTrackFormat(mTrackIndex);
                try {
                    mAudioTrackDuration = safeGetLongFromMediaFormat(mAudioFormat, MediaFormat.KEY_DURATION);
                    mAudioChannelCount = safeGetIntFromMediaFormat(mAudioFormat, MediaFormat.KEY_CHANNEL_COUNT);
                    mAudioSampleRate = safeGetIntFromMediaFormat(mAudioFormat, MediaFormat.KEY_SAMPLE_RATE);
                    mAudioBitrate = safeGetIntFromMediaFormat(mAudioFormat, "bit-rate");
                } catch (NullPointerException ignore) {
                }
                releaseExtractor();
            }
        }
    }

    /**
     * The video pass runs before the audio pass and both reuse mExtractor and mTrackIndex, so
     * after the call mTrackIndex holds the audio pass's result.
     */
    public void extractInfo() {
        extractVideoInfo();
        extractAudioInfo();
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getAudioChannelCount() {
        return mAudioChannelCount;
    }

    public int getAudioSampleRate() {
        return mAudioSampleRate;
    }

    public long getVideoTrackDuration() {
        return mVideoTrackDuration;
    }

    public long getAudioTrackDuration() {
        return mAudioTrackDuration;
    }

    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    /**
     * Releases and clears the extractor so the next pass starts from null; with no extractor it
     * does nothing.
     */
    private void releaseExtractor() {
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
    }
}
