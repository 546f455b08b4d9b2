/*
 * Builds a Media record for a PNG file from its path, name, size and modification time, and
 * decodes the image through Drawable to fill in width and height. Thumbnails come from the system
 * MediaStore first and fall back to decoding the image directly. The context is kept only for that
 * MediaStore lookup.
 */
package com.zennovia.mediaserver.Scanners;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.media.Camera.Helpers.Thumbnail;
import com.zennovia.media.DB.Media;

import java.io.File;

public class PNGScanner implements FileScanner {
    private static final String TAG = PNGScanner.class.getSimpleName();

    public static final String[] SUPPORTED_MIME = new String[] {
            "image/png"
    };

    public static final String MIME_TYPE = "image/png";

    private final Context mContext;

    public PNGScanner(Context context) {
        mContext = context;
    }

    @Override
    public void release() {
        // Nothing to release
    }

    @Override
    public Media scan(File filename) {
        FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Scan file: " + filename.getAbsolutePath());

        Media media = new Media();

        media.setFilename(filename.getAbsolutePath());
        media.setName(filename.getName());
        media.setMimeType(MIME_TYPE);
        media.setFileLastModified(filename.lastModified());
        media.setFileSize(filename.length());
        // Dimensions are decoded only when neither is set yet; a file Drawable cannot decode
        // leaves them unset.
        if (media.getWidth() <= 0 && media.getHeight() <= 0) {
            Drawable dble = Drawable.createFromPath(filename.getAbsolutePath());
            if (dble != null) {
                media.setWidth(dble.getIntrinsicWidth());
                media.setHeight(dble.getIntrinsicHeight());
            }
        }
        // Fall back to the file's modification time as the media date
        if (media.getDatetime() == 0) {
            media.setDatetime(media.getFileLastModified());
        }

        return media;
    }

    /**
     * Returns the identifier Thumbnail produces, or null when both the MediaStore route and the
     * direct decode give nothing. The time elapsed since delta1 is logged.
     */
    @Override
    public String getThumbnailID(File filename, String mimeType) {
        long delta1 = System.currentTimeMillis();

        String thumb = Thumbnail.createFromMediaStore(mContext, filename, "image");
        if (thumb == null) {
            FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG,
                    "Could not create thumbnail from mediastore, try manually");
            thumb = Thumbnail.createFromImage(filename, false);
        }

        FJLog.debug(TAG, "Thumb created", delta1);
        return thumb;
    }

}
