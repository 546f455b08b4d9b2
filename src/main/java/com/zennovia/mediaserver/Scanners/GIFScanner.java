/*
 * Builds a Media record for a GIF from file attributes and the image's decoded bounds, and makes
 * its thumbnail through the media store, falling back to building it directly from the image.
 * release has nothing to free.
 */
package com.zennovia.mediaserver.Scanners;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.media.Camera.Helpers.Thumbnail;
import com.zennovia.media.DB.Media;

import java.io.File;

public class GIFScanner implements FileScanner {
    private static final String TAG = GIFScanner.class.getSimpleName();
    public static final String[] SUPPORTED_MIME = new String[]{
            "image/gif"
    };
    public static final String MIME_TYPE = "image/gif";
    private final Context mContext;

    public GIFScanner (Context context){
        mContext = context;
    }


    @Override
    public Media scan(File file) {
        FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Scan file: " + file.getAbsolutePath());
        Media media = new Media();
        media.setFilename(file.getAbsolutePath());
        media.setName(file.getName());
        media.setMimeType(MIME_TYPE);
        media.setFileLastModified(file.lastModified());
        media.setFileSize(file.length());
        // The size is read from the file's header (an animated GIF decodes to no BitmapDrawable
        // from Android 9 on). If decoding fails, width and height stay unset.
        if(media.getWidth() <= 0 && media.getHeight() <= 0) {
            // Bounds-only decoding fills outWidth and outHeight from the header without allocating
            // pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // A failed decode leaves outWidth at or below 0, so both sizes are set only together.
            if (options.outWidth > 0) {
                media.setWidth(options.outWidth);
                media.setHeight(options.outHeight);
            }
        }
        // A GIF carries no capture date here, so a date still at 0 takes the file's last-modified
        // time.
        if(media.getDatetime() == 0){
            media.setDatetime(media.getFileLastModified());
        }

        return media;
    }

    @Override
    public String getThumbnailID(File file, String mime) {

        long start = System.currentTimeMillis();
        // The "image" kind matches what JPEGScanner passes; a null result means the media store
        // could not produce a thumbnail.
        String newMediaID = Thumbnail.createFromMediaStore(mContext, file, "image");
        if (newMediaID == null) {
            FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Could not create thumbnail from mediastore, try manually");
            newMediaID = Thumbnail.createFromImage(file, false);
        }
        FJLog.debug(TAG, "Thumb created", start);

        return newMediaID;
    }

    @Override
    public void release() {

    }

}
