/*
 * Turns a CamcorderProfile quality level into MIME types and codec profile constants for its video
 * and audio codecs, then looks up matching MediaCodec capabilities so callers can build
 * MediaFormats and create encoders or decoders. Instances come only from the static get, which
 * fills the MIME and profile fields before calling prepare. Every format and create method reads
 * the capability objects that prepare sets, so that order must hold. The returned formats combine
 * each capability's default format with the frame size, rates and channel count of the
 * CamcorderProfile.
 */
package com.zennovia.media.Camera.Helpers;

import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;

public class FJCodecProfile {
    /**
     * Source of the size, frame rate, bit rates, sample rate and channel count written into the
     * formats.
     */
    private CamcorderProfile mProfile;
    private String mMimeTypeVideo;
    private String mMimeTypeAudio;
    /**
     * Chosen in get; the audio one stays 0 for AMR and Vorbis, whose cases set no profile.
     */
    private int mFormatProfileVideo;
    private int mFormatProfileAudio;
    /**
     * Regular codecs only, built in prepare and used to find codec names by format.
     */
    private MediaCodecList mMediaCodecList;
    /**
     * createFromProfileLevel returns null for a MIME and profile pair the framework does not
     * understand, and the format and create methods then throw on that null.
     */
    private MediaCodecInfo.CodecCapabilities mVideoCodecCapabilities;
    private MediaCodecInfo.CodecCapabilities mAudioCodecCapabilities;

    public CamcorderProfile getProfile() {
        return mProfile;
    }

    public String getMimeTypeVideo() {
        return mMimeTypeVideo;
    }

    public String getMimeTypeAudio() {
        return mMimeTypeAudio;
    }

    /**
     * Overwrites the capability default's MIME, width, height, bit rate and frame rate with the
     * profile's values, so a 1920x1080 profile yields KEY_WIDTH 1920 and KEY_HEIGHT 1080.
     */
    public MediaFormat getVideoFormat() {
        MediaFormat mVideoFormat = mVideoCodecCapabilities.getDefaultFormat();
        mVideoFormat.setString(MediaFormat.KEY_MIME, mMimeTypeVideo);
        mVideoFormat.setInteger(MediaFormat.KEY_WIDTH, mProfile.videoFrameWidth);
        mVideoFormat.setInteger(MediaFormat.KEY_HEIGHT, mProfile.videoFrameHeight);
        mVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, mProfile.videoBitRate);
        mVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mProfile.videoFrameRate);
        return mVideoFormat;
    }

    public int getVideoProfileLevel() {
        return mFormatProfileVideo;
    }

    /**
     * The AAC profile key is written from mFormatProfileAudio whatever the audio MIME type is.
     */
    public MediaFormat getAudioFormat() {
        MediaFormat mAudioFormat = mAudioCodecCapabilities.getDefaultFormat();
        mAudioFormat.setString(MediaFormat.KEY_MIME, mMimeTypeAudio);
        mAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, mFormatProfileAudio);
        mAudioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mProfile.audioSampleRate);
        mAudioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mProfile.audioChannels);
        mAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, mProfile.audioBitRate);
        return mAudioFormat;
    }

    public int getAudioProfileLevel() {
        return mFormatProfileAudio;
    }

    /**
     * The lookup uses the bare default format, not getVideoFormat, so size and bit rate play no
     * part in choosing the codec name; the decoder lookups below work the same way.
     */
    public MediaCodec createVideoEncoder() throws IOException {
        MediaFormat mVideoFormat = mVideoCodecCapabilities.getDefaultFormat();
        String encoderName = mMediaCodecList.findEncoderForFormat(mVideoFormat);
        return MediaCodec.createByCodecName(encoderName);
    }

    public MediaCodec createAudioEncoder() throws IOException {
        MediaFormat mAudioFormat = mAudioCodecCapabilities.getDefaultFormat();
        String encoderName = mMediaCodecList.findEncoderForFormat(mAudioFormat);
        return MediaCodec.createByCodecName(encoderName);
    }

    public MediaCodec createVideoDecoder() throws IOException {
        MediaFormat mVideoFormat = mVideoCodecCapabilities.getDefaultFormat();
        String decoderName = mMediaCodecList.findDecoderForFormat(mVideoFormat);
        return MediaCodec.createByCodecName(decoderName);
    }

    public MediaCodec createAudioDecoder() throws IOException {
        MediaFormat mAudioFormat = mAudioCodecCapabilities.getDefaultFormat();
        String decoderName = mMediaCodecList.findDecoderForFormat(mAudioFormat);
        return MediaCodec.createByCodecName(decoderName);
    }


    /**
     * DEFAULT and H264 both map to AVC Baseline, and DEFAULT, AAC, AAC_ELD and HE_AAC all map to
     * the AAC MIME with differing AAC profiles. A codec value that matches no case leaves that
     * MIME null and its profile 0.
     */
    public static FJCodecProfile get(int quality) {
        FJCodecProfile profile = new FJCodecProfile();
        profile.mProfile = CamcorderProfile.get(quality);
        switch (profile.mProfile.videoCodec) {
            case MediaRecorder.VideoEncoder.DEFAULT:
                profile.mMimeTypeVideo = MediaFormat.MIMETYPE_VIDEO_AVC;
                profile.mFormatProfileVideo = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
                break;
            case MediaRecorder.VideoEncoder.H264:
                profile.mMimeTypeVideo = MediaFormat.MIMETYPE_VIDEO_AVC;
                profile.mFormatProfileVideo = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
                break;
            case MediaRecorder.VideoEncoder.MPEG_4_SP:
                profile.mMimeTypeVideo = MediaFormat.MIMETYPE_VIDEO_MPEG4;
                profile.mFormatProfileVideo = MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimple;
                break;
            case MediaRecorder.VideoEncoder.VP8:
                profile.mMimeTypeVideo = MediaFormat.MIMETYPE_VIDEO_VP8;
                profile.mFormatProfileVideo = MediaCodecInfo.CodecProfileLevel.VP8ProfileMain;
                break;
            case MediaRecorder.VideoEncoder.H263:
                profile.mMimeTypeVideo = MediaFormat.MIMETYPE_VIDEO_H263;
                profile.mFormatProfileVideo = MediaCodecInfo.CodecProfileLevel.H263ProfileBaseline;
                break;
        }

        switch (profile.mProfile.audioCodec) {
            case MediaRecorder.AudioEncoder.DEFAULT:
                profile.mMimeTypeAudio = MediaFormat.MIMETYPE_AUDIO_AAC;
                profile.mFormatProfileAudio = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                break;
            case MediaRecorder.AudioEncoder.AAC:
                profile.mMimeTypeAudio = MediaFormat.MIMETYPE_AUDIO_AAC;
                profile.mFormatProfileAudio = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                break;
            case MediaRecorder.AudioEncoder.AMR_NB:
                profile.mMimeTypeAudio = MediaFormat.MIMETYPE_AUDIO_AMR_NB;
                break;
            case MediaRecorder.AudioEncoder.AMR_WB:
                profile.mMimeTypeAudio = MediaFormat.MIMETYPE_AUDIO_AMR_WB;
                break;
            case MediaRecorder.AudioEncoder.AAC_ELD:
                profile.mMimeTypeAudio = MediaFormat.MIMETYPE_AUDIO_AAC;
                profile.mFormatProfileAudio = MediaCodecInfo.CodecProfileLevel.AACObjectELD;
                break;
            case MediaRecorder.AudioEncoder.HE_AAC:
                profile.mMimeTypeAudio = MediaFormat.MIMETYPE_AUDIO_AAC;
                profile.mFormatProfileAudio = MediaCodecInfo.CodecProfileLevel.AACObjectHE;
                break;
            case MediaRecorder.AudioEncoder.VORBIS:
                profile.mMimeTypeAudio = MediaFormat.MIMETYPE_AUDIO_VORBIS;
                break;
        }

        // Must come after both switches, since it reads the MIME and profile fields they set.
        profile.prepare();

        return profile;
    }

    /**
     * Protected so instances are normally built through get, which runs prepare; a subclass must
     * call prepare itself.
     */
    protected FJCodecProfile() {

    }

    protected void prepare() {
        mMediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        mVideoCodecCapabilities = MediaCodecInfo.CodecCapabilities.createFromProfileLevel(mMimeTypeVideo, mFormatProfileVideo, 1);
        mAudioCodecCapabilities = MediaCodecInfo.CodecCapabilities.createFromProfileLevel(mMimeTypeAudio, mFormatProfileAudio, 1);
    }
}
