/*
 * Builds a Media record for a JPEG from file attributes and EXIF tags: size, camera model, date,
 * orientation and GPS. Its thumbnail is made directly from the image for files in a folder whose
 * name starts with BURST. Otherwise it goes through the media store, with the same direct fallback
 * that GIFScanner uses.
 */
package com.zennovia.mediaserver.Scanners;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.media.Camera.Helpers.FJConvert;
import com.zennovia.media.Camera.Helpers.Thumbnail;
import com.zennovia.media.DB.Media;

import java.io.File;
import java.io.IOException;

public class JPEGScanner implements FileScanner{
    private static final String TAG = JPEGScanner.class.getSimpleName();
    public static final String[] SUPPORTED_MIME = new String[]{
            "image/jpeg"
    };
    public static final String MIME_TYPE = "image/jpeg";
    private final Context mContext;

    public JPEGScanner(Context context){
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


        // On IOException, fields set before the failure stay and the rest keep their defaults.
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            media.setWidth(FJConvert.strToIntSafe(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)));
            media.setHeight(FJConvert.strToIntSafe(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH)));
            media.setCameraModel(exif.getAttribute(ExifInterface.TAG_MODEL));
            media.setDatetime(FJConvert.strDateToLongSafe(exif.getAttribute(ExifInterface.TAG_DATETIME)));
            media.setOrientation(FJConvert.strToIntSafe(exif.getAttribute(ExifInterface.TAG_ORIENTATION)));
            String sLat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String sLon = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String sLatR = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String sLonR = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            // GPS is stored only when all four tags are present, since a value without its
            // reference letter would have no sign.
            if (sLat != null && sLon != null && sLatR != null && sLonR != null) {
                double dLat = FJConvert.dms2Dbl(sLat);
                double dLon = FJConvert.dms2Dbl(sLon);
                // Values of 180 or more from dms2Dbl are dropped. Below that, S or W flips the
                // sign, e.g. 48.5 with reference "S" is stored as -48.5.
                if (dLat < 180 && dLon < 180) {
                    if (sLatR.contains("S"))
                        dLat = -dLat;
                    if (sLonR.contains("W"))
                        dLon = -dLon;
                    media.setGpsLatitude(dLat);
                    media.setGpsLongitude(dLon);
                }
            }
        } catch (IOException e) {
            FJLog.error(TAG,"Couldn't parse exif data for file: " + file.getAbsolutePath());
        }
        // Runs only when both sizes are still negative after EXIF, and loads the whole image to
        // measure it.
        if(media.getWidth() < 0 && media.getHeight() < 0) {
            Drawable dble = Drawable.createFromPath(file.getAbsolutePath());
            media.setWidth(dble.getIntrinsicWidth());
            media.setHeight(dble.getIntrinsicHeight());
        }
        // A date still at 0, from a missing or unparsed EXIF date, falls back to the file's
        // last-modified time.
        if(media.getDatetime() == 0){
            media.setDatetime(media.getFileLastModified());
        }

        return media;
    }

    @Override
    public String getThumbnailID(File file, String mime) {

        String newMediaID;
        // Only the direct parent folder's name is checked; burst images skip the media store.
        if (file.getParentFile().getName().startsWith("BURST")) {
            newMediaID = Thumbnail.createFromImage(file, true);
        } else {
            long start = System.currentTimeMillis();
            newMediaID = Thumbnail.createFromMediaStore(mContext, file, "image");
            if (newMediaID == null) {
                FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Could not create thumbnail from mediastore, try manually");
                newMediaID = Thumbnail.createFromImage(file, false);
            }
            FJLog.debug(TAG, "Thumb created", start);

        }
        return newMediaID;
    }

    @Override
    public void release() {

    }
}
