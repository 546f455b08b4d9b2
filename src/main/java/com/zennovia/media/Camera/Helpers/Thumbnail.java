package com.zennovia.media.Camera.Helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.zennovia.base.Helpers.FJLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Builds JPEG thumbnails in the FJCamera .thumbnails folder and reads thumbnails back from
 * MediaStore. Both the normal and large sizes are 4:3, so one ratio serves both.
 */
public class Thumbnail {
    private static final String TAG = Thumbnail.class.getSimpleName();
    public final static int THUMBNAIL_WIDTH = 512;
    public final static int THUMBNAIL_HEIGHT = 384;
    public final static int BURST_THUMBNAIL_WIDTH = 768;
    public final static int BURST_THUMBNAIL_HEIGHT = 576;
    private final static float THUMBNAIL_RATIO = (float) THUMBNAIL_WIDTH / (float) THUMBNAIL_HEIGHT;
    public final static int THUMBNAIL_QUALITY = 91;

    /**
     * Method to handle saving of palceholder for a thumbnail
     *
     * @param thumbnailName   File name of the thumbnail
     * @param thumbnailBitmap Thumbnail bitmap
     * @return Path of the saved thumbnail, otherwise null
     */
    private static String save(String thumbnailName, Bitmap thumbnailBitmap) {
        String result = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // Thumbnails are always written as JPEG at THUMBNAIL_QUALITY, whatever the file name
            // says.
            String fname = FJSysMedia.getMediaThumbnailsStorageDir() + File.separator + thumbnailName;

            fos = new FileOutputStream(fname);
            bos = new BufferedOutputStream(fos);
            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, bos);
            bos.flush();
            result = fname;
        } catch (FileNotFoundException fnfe) {
            FJLog.error(TAG, "File not found");
        } catch (IOException ioe) {
            FJLog.error(TAG, "File not found");
        } finally {
            // Closing the buffered stream also closes fos, so fos is not closed separately.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    FJLog.error(TAG, "Error closing streams");
                }
            }
        }
        return result;
    }

    /**
     * Get name of a thumbnail placeholder
     *
     * @return File name built from the current time in milliseconds
     */
    private static String getThumbnailFilename() {
        long timet = System.currentTimeMillis();
        // The name comes from the current time in milliseconds, unlike getThumbnailPath, which
        // uses a MediaStore id.
        return timet + ".jpg";
    }

    /**
     * Get path of a thumbnail
     *
     * @param thumbnailId - value of id from MediaStore (long value)
     * @return
     */
    public static String getThumbnailPath(long thumbnailId) {
        return FJSysMedia.getMediaThumbnailsStorageDir() + File.separator + thumbnailId + ".jpg";
    }

    /**
     * Generates a thumbnail from a bitmap
     *
     * @param bitmap Media bitmap
     * @param large
     * @return Filename if thumbnail was saved otherwise null
     */
    public static String createFromBitmap(Bitmap bitmap, boolean large) {
        String result;
        boolean landscape = (bitmap.getWidth() > bitmap.getHeight());
        String thumbnailName = getThumbnailFilename();
        int width = large ? BURST_THUMBNAIL_WIDTH : THUMBNAIL_WIDTH;
        int height = large ? BURST_THUMBNAIL_HEIGHT : THUMBNAIL_HEIGHT;
        // If the source is smaller than the target in either dimension, it is saved at its own
        // size without cropping or scaling.
        if (bitmap.getWidth() < width || bitmap.getHeight() < height) {
            result = save(thumbnailName, bitmap);
        } else {
            float sf;
            if (landscape) {
                sf = (float) height / Math.min(bitmap.getHeight(), (int) (bitmap.getWidth() / THUMBNAIL_RATIO));
            } else {
                sf = (float) height / Math.min(bitmap.getWidth(), (int) (bitmap.getHeight() / THUMBNAIL_RATIO));
            }
            Matrix matrix = new Matrix();
            matrix.postScale(sf, sf);
            Bitmap thumbnail;
            if (landscape) {
                // This crops the centre 4:3 area and then scales its height to the target. For
                // example, with 4160x2340 at normal size, fwidth is 3120, bl is 520, and sf is
                // 384/2340, giving about 512x384.
                int fwidth = Math.min((int) (bitmap.getHeight() * THUMBNAIL_RATIO), bitmap.getWidth());
                int fheight = Math.min((int) (bitmap.getWidth() / THUMBNAIL_RATIO), bitmap.getHeight());
                int bl = (bitmap.getWidth() - fwidth) / 2;
                int bt = (bitmap.getHeight() - fheight) / 2;
                thumbnail = Bitmap.createBitmap(bitmap, bl, bt, fwidth, fheight, matrix, true);
            } else if (bitmap.getWidth() != bitmap.getHeight()) {
                // A portrait source keeps its full width unless it is wider than 3:4, and is scaled
                // by height over the cropped width. For
                // example, 2340x4160 crops 3120 rows starting at 520, which gives about 384x512.
                int fwidth = Math.min((int) (bitmap.getHeight() / THUMBNAIL_RATIO), bitmap.getWidth());
                int fheight = Math.min((int) (bitmap.getWidth() * THUMBNAIL_RATIO), bitmap.getHeight());
                int bt = (bitmap.getHeight() - fheight) / 2;
                int bl = (bitmap.getWidth() - fwidth) / 2;
                thumbnail = Bitmap.createBitmap(bitmap, bl, bt, fwidth, fheight, matrix, true);
            } else {
                thumbnail = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            result = save(thumbnailName, thumbnail);
        }
        return result;
    }

    /**
     * Generates a thumbnail from an image
     *
     * @param file Media file
     * @param large
     * @return Filename if thumbnail was saved otherwise null
     */
    public static String createFromImage(File file, boolean large) {

        String thumbnailPath = null;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }

        // Any failure while creating the thumbnail gives null, and catching it here ensures the
        // decoded bitmap is always recycled.
        try {
            thumbnailPath = createFromBitmap(bitmap, large);
        } catch (Exception ex) {
            FJLog.warn(TAG, "Could not create thumbnail from bitmap");
        }
        bitmap.recycle();
        return thumbnailPath;
    }

    /**
     * Deletes existing thumbnail
     *
     * @param file Local to thumbnail
     * @return Whether thumbnail was successfuly deleted
     */
    public static boolean deleteThumbnail(String file) {
        boolean result = false;
        File thumb = new File(file);
        if (thumb.exists()) {
            result = thumb.delete();
        }
        return result;
    }

    /**
     * Looks up the MediaStore id of an image by its file path
     */
    public static long getMediaStoreImageIdFromPath(Context context, String path) {
        // The result is 0 when the query returns no cursor or no row matches. If several rows
        // match, only the first is used.
        long id = 0;
        Uri uri = MediaStore.Images.Media.getContentUri("external");
        String[] projection = {MediaStore.Images.Media._ID};
        ContentResolver cr = context.getContentResolver();
        String selection = MediaStore.Images.ImageColumns.DATA + " = ?";
        // The path is bound as a selection argument, so its characters are not read as part of the
        // query.
        String[] selectionArgs = {path};
        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(projection[0]);
                id = cursor.getLong(columnIndex);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Get a media thumbnail
     *
     * @param file Media file
     * @return Thumbnail bitmap or null
     */
    public static Bitmap getImageThumbnailFromMediaStore(Context context, File file) {
        Bitmap thumb = null;
        // Every exception is swallowed, so callers only ever see a bitmap or null. An id of 0 from
        // a failed lookup is still passed on to the query.
        try {
            long id = getMediaStoreImageIdFromPath(context, file.getAbsolutePath());
            thumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } catch (Exception ex) {
        }
        return thumb;
    }

    public static long getMediaStoreVideoIdFromPath(Context context, String path) {
        long id = 0;
        Uri uri = MediaStore.Video.Media.getContentUri("external");
        String[] projection = {MediaStore.Video.Media._ID};
        ContentResolver cr = context.getContentResolver();
        String selection = MediaStore.Video.VideoColumns.DATA + " = ?";
        String[] selectionArgs = {path};
        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(projection[0]);
                id = cursor.getLong(columnIndex);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Get a media thumbnail
     *
     * @param file Media file
     * @return Thumbnail bitmap or null
     */
    public static Bitmap getVideoThumbnailFromMediaStore(Context context, File file) {
        Bitmap thumb = null;
        try {
            long id = getMediaStoreVideoIdFromPath(context, file.getAbsolutePath());
            thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } catch (Exception ex) {
        }
        return thumb;
    }

    /**
     * Generates a thumbnail from MediaStore
     *
     * @param context Context
     * @param file    File
     * @param type    Type (video or image) as string)
     * @return path if generated otherwise returns null
     */
    public static String createFromMediaStore(Context context, File file, String type) {

        Bitmap bitmap_thumbnail;
        // Any type other than "image" is treated as video. The video frame used is the sync frame
        // closest to time 0.
        if (type.equals("image")) {
            bitmap_thumbnail = Thumbnail.getImageThumbnailFromMediaStore(context, file);
        } else {
            bitmap_thumbnail = VideoFrameExtractor.getFrame(file, 0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }
        return bitmap_thumbnail == null ? null : save(Thumbnail.getThumbnailFilename(), bitmap_thumbnail);
    }
}
