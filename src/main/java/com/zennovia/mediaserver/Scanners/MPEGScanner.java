/*
 * Builds a Media record for audio and video files from two sources. MediaMetadataRetriever gives
 * size, bitrate, location, date and MIME type, and MediaFormatExtractor gives track durations and
 * audio format. One retriever is created per scanner and reused for each file, and release frees
 * it once scanning is done. Thumbnails come from the media store and only for video MIME types.
 */
package com.zennovia.mediaserver.Scanners;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Pair;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.media.Camera.Helpers.FJConvert;
import com.zennovia.media.Camera.Helpers.Thumbnail;
import com.zennovia.media.DB.Media;

import java.io.File;
import java.io.IOException;

public class MPEGScanner implements FileScanner{
    private static final String TAG = MPEGScanner.class.getSimpleName();
    public static final String[] SUPPORTED_MIME = new String[]{
            "video/mp4",
            "audio/mpeg",
            "video/3gp",
            "video/3gpp",
            "video/mp4v-es",
            "video/avc"
    };
    private MediaMetadataRetriever mRetriever;
    private final Context mContext;

    public MPEGScanner(Context context){
        mContext = context;
        mRetriever = new MediaMetadataRetriever();
    }

    /**
     * Reads from whatever data source was last set on the shared retriever, so getInfoFromMetaData
     * must have run for the same file first. A negative time lets the retriever pick the frame.
     */
    private String saveThumbnail() {
        Bitmap bitmap;

        bitmap = this.mRetriever.getFrameAtTime(-1);
        if(bitmap == null){
            return null;
        }
        String newMediaID = Thumbnail.createFromBitmap(bitmap, true);
        bitmap.recycle();
        return newMediaID;
    }



    /**
     * Synchronized because setDataSource changes the shared retriever that the following
     * extractMetadata calls read from.
     */
    private synchronized void getInfoFromMetaData(Media media, File file) {
        mRetriever.setDataSource(file.getAbsolutePath());
        media.setWidth(FJConvert.strToIntSafe(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
        media.setHeight(FJConvert.strToIntSafe(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
        media.setVideoBitrate(FJConvert.strToIntSafe(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)));
        String location = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
        if (location != null) {
            Pair<Double, Double> dlocation = FJConvert.locationStrToDouble(location);
            media.setGpsLatitude(dlocation.first);
            media.setGpsLongitude(dlocation.second);
        }
        media.setDatetime(FJConvert.strDateToLongSafe(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)));
        // The MIME type is set only here, so it stays unset for a file whose metadata cannot be
        // read.
        String mime = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        media.setMimeType(mime);

    }

    /**
     * Builds a fresh extractor per file, so this step shares no state with the retriever.
     */
    private void getInfoFromExtractor(Media media, File file) {

        MediaFormatExtractor extractor = new MediaFormatExtractor(file.getAbsolutePath());
        extractor.extractInfo();
        media.setVideoDuration(extractor.getVideoTrackDuration());
        media.setAudioDuration(extractor.getAudioTrackDuration());
        media.setChannelCount(extractor.getAudioChannelCount());
        media.setSampleRate(extractor.getAudioSampleRate());
        media.setAudioBitrate(extractor.getAudioBitrate());
    }


    @Override
    public Media scan(File file) {

        FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Scan file: " + file.getAbsolutePath());
        Media media = new Media();
        // Each source has its own try, so a failure in one keeps the fields the other filled in.
        try{
            getInfoFromMetaData(media, file);
        } catch (Exception e){
            FJLog.error(TAG, "Couldn't get meta data from " + file.getAbsolutePath());
        }
        try{
            getInfoFromExtractor(media, file);
        } catch (Exception e){
            FJLog.error(TAG, "Couldn't extract data from " + file.getAbsolutePath());
        }

        media.setFilename(file.getAbsolutePath());
        media.setName(file.getName());
        media.setFileLastModified(file.lastModified());
        // A date still at 0 falls back to the file's last-modified time, as in the image scanners.
        if(media.getDatetime() == 0){
            media.setDatetime(media.getFileLastModified());
        }
        media.setFileSize(file.length());

        return media;    }

    @Override
    public String getThumbnailID(File file, String mime) {
        String newMediaID = null;
        FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Update Thumbnail file: " + file.getAbsolutePath());
        // Audio or null MIME types return null. Video has no direct fallback, so a media-store
        // failure also returns null.
        if (mime != null && mime.startsWith("video")) {
            newMediaID = Thumbnail.createFromMediaStore(mContext, file, "video");
            if (newMediaID == null) {
                FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Could not create thumbnail from mediastore, try manually");
            }
        }
        return newMediaID;
    }

    @Override
    public void release() {
        try {
            // A failed release is logged and not rethrown.
            mRetriever.release();
        } catch (IOException e) {
            FJLog.error(TAG, "Couldn't release the retriever", e);
        }
    }
}
