package com.zennovia.media.Camera.Helpers;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.zennovia.base.Helpers.FJLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers for FJCamera media paths under external storage, EXIF value strings, file copying
 * and notifying the media server. Every path getter returns null when external storage is not in
 * the mounted state.
 */
public class FJSysMedia {
    private static final String TAG = FJSysMedia.class.getSimpleName();
    private static final String VIDEO_PREFIX = "FJVID_";
    private static final String PHOTO_PREFIX = "FJIMG_";
    private static final String LOG_PREFIX = "FJLog_";
    public static final String FJCAMERA_MEDIA_DIR = "FJCamera";
    private static final String FJCAMERA_THUMBNAILS_DIR = ".thumbnails";
    /**
     * Starts with a separator because it is appended to the external storage path as a string
     * (line 47), not joined through File(parent, child).
     */
    private static final String DCIM_FJCAMERA_DIR = File.separator + Environment.DIRECTORY_DCIM
            + File.separator + FJCAMERA_MEDIA_DIR;
    /**
     * EXIF date and time text uses colons in the date part as well, for example "yyyy:MM:dd
     * kk:mm:ss".
     */
    private static final String DATETIME_FORMAT_STR = "yyyy:MM:dd kk:mm:ss";
    private static final String GPS_DATE_FORMAT_STR = "yyyy:MM:dd";
    /**
     * Characters other than pattern letters pass through as literals, so 14:05:09 becomes
     * "14/1,05/1,09/1", the rational form the GPS time tag expects.
     */
    private static final String GPS_TIME_FORMAT_STR = "HH/1,mm/1,ss/1";

    private static File DCIMStorageDir = null;

    /**
     * Get the base public directory for all media files
     *
     * @return File dir if successful else null
     */
    public static File getMediaStorageDir() {
        File mediaStorageDir;
        String state = Environment.getExternalStorageState();
        // Any other state, including read-only media, is treated as unavailable.
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                    + DCIM_FJCAMERA_DIR);

            // The exists() check comes first because mkdirs() returns false for a directory that
            // already exists, which would otherwise be reported as a failure.
            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                FJLog.debug(FJLog.DEBUG_MEDIA, FJCAMERA_MEDIA_DIR, "failed to create directory");
                return null;
            }
        } else {
            return null;
        }
        return mediaStorageDir;
    }

    /**
     * Get the storage directory for files of specific folder
     *
     * @param folder  Sub folder
     * @param nomedia Does this folder need to have a nomedia file
     * @return File dir if successful else null
     */
    public static File getMediaStorageDir(String folder, boolean nomedia) {
        File mediaStorageDir;
        String state = Environment.getExternalStorageState();
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            mediaStorageDir = new File(getMediaStorageDir(), folder);
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    FJLog.debug(FJLog.DEBUG_MEDIA, FJCAMERA_MEDIA_DIR,
                            "failed to create directory");
                    return null;
                }
                // A .nomedia file is added only when this call creates the directory; an existing
                // folder without one is returned unchanged. If creating it fails, this is only
                // logged and the directory is still returned.
                if (nomedia) {
                    File f = new File(mediaStorageDir, ".nomedia");
                    if (!f.exists()) {
                        try {
                            f.createNewFile();
                        } catch (IOException ioe) {
                            FJLog.debug(FJLog.DEBUG_MEDIA, TAG, "Failed to create nomedia");
                        }
                    }
                }
            }
        } else {
            return null;
        }
        return mediaStorageDir;
    }

    /**
     * Get the DCIM storage directory
     *
     * @return File dir if successful else null
     */
    public static File getDCIMStorageDir() {
        String state = Environment.getExternalStorageState();
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        } else {
            return null;
        }
    }

    /**
     * Get the DCIM/Camera directory, where the system camera app stores its media
     *
     * @return File dir if successful else null
     */
    public static File getCameraStorageDir() {
        File dcim = getDCIMStorageDir();
        return dcim == null ? null : new File(dcim, "Camera");
    }

    /**
     * Get the storage directory of specific enviroment type
     *
     * @param type Environment type
     * @return File dir if successful else null
     */
    public static File getPublicStorageDir(String type) {
        String state = Environment.getExternalStorageState();
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStoragePublicDirectory(type);
        } else {
            return null;
        }
    }

    /**
     * Get the public pictures storage directory
     *
     * @return File dir if successful else null
     */
    public static File getPublicPicturesStorageDir() {
        return getPublicStorageDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Get the public movies storage directory
     *
     * @return File dir if successful else null
     */
    public static File getPublicMoviesStorageDir() {
        return getPublicStorageDir(Environment.DIRECTORY_MOVIES);
    }

    /**
     * Get the storage directory for media thumbnails
     *
     * @return File dir if successful else null
     */
    public static File getMediaThumbnailsStorageDir() {
        return getMediaStorageDir(FJCAMERA_THUMBNAILS_DIR, true);
    }

    /**
     * Deletes all media thumbnails
     */
    public static void deleteMediaThumbnails() {
        // Passing false means a missing folder is created without .nomedia. Only direct entries
        // are deleted, so non-empty subfolders stay, and so does the .nomedia marker.
        File thumbnailStorage = getMediaStorageDir(FJCAMERA_THUMBNAILS_DIR, false);
        if (thumbnailStorage != null) {
            File[] files = thumbnailStorage.listFiles();
            for (File file : files) {
                if (!file.getName().equals(".nomedia"))
                    file.delete();
            }
        }
    }

    /**
     * Recursively delete a folder
     * @param path Folder path
     * @return true if succesfull, else false
     */
    public static boolean deleteRecursive(File path) {
        // Works for plain files too. Because of the && short-circuit, once one child fails, the
        // remaining children are not attempted and this path itself is not deleted.
        boolean ret = true;
        if (path.isDirectory()) {
            for (File f : path.listFiles()) {
                ret = ret && deleteRecursive(f);
            }

        }
        return ret && path.delete();
    }

    /**
     * Creates a new video file in the media directory
     *
     * @param ft Video format type
     * @return File if successful else null
     */
    public static File GetOutputVideoFile(int ft) {

        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String ext;
        // Format codes 0 and 2 map to mp4, 1 to 3gp, 9 to webm, and any other value to avi.
        switch (ft) {
            case MediaRecorder.OutputFormat.DEFAULT:
            case MediaRecorder.OutputFormat.MPEG_4:
                ext = "mp4";
                break;
            case MediaRecorder.OutputFormat.THREE_GPP:
                ext = "3gp";
                break;
            case MediaRecorder.OutputFormat.WEBM:
                ext = "webm";
                break;
            default:
                ext = "avi";
                break;
        }
        File mediaDir = getMediaStorageDir();
        return mediaDir == null ? null : new File(mediaDir.getPath() + File.separator
                + VIDEO_PREFIX + timeStamp + "." + ext);
    }

    /**
     * Creates a new image global media image file
     *
     * @return File dir if successful else null
     */
    public static File GetOutputPhotoFile() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaDir = getMediaStorageDir();
        return mediaDir == null ? null : new File(mediaDir.getPath() + File.separator
                + PHOTO_PREFIX + timeStamp + ".jpg");
    }

    /**
     * Creates a new image file in seperate directory media image file
     *
     * @param folder
     * @return File dir if successful else null
     */
    public static File GetOutputPhotoBurstFile(String folder, int burstID) {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        // Burst frames go into their own subfolder with .nomedia. burstID keeps frames taken
        // within the same second from sharing a name.
        File mediaDir = getMediaStorageDir(folder, true);
        return mediaDir == null ? null : new File(mediaDir.getPath() + File.separator
                + PHOTO_PREFIX + timeStamp + "_" + burstID + ".jpg");
    }

    /**
     * Creates a new gif file directory media image file
     *
     * @return File dir if successful else null
     */
    public static File GetOutputGIFFile() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaDir = getMediaStorageDir();
        // This uses the same prefix as photos, so only the extension tells a GIF apart.
        return mediaDir == null ? null : new File(mediaDir.getPath() + File.separator
                + PHOTO_PREFIX + timeStamp + ".gif");
    }

    public static File GetOutputLogFile() {
        // Create a log file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String state = Environment.getExternalStorageState();
        File mediaDir = null;
        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            // Logs are written to the root of external storage, not to the FJCamera folder.
            mediaDir = Environment.getExternalStorageDirectory();
            return mediaDir == null ? null : new File(mediaDir.getPath(), LOG_PREFIX
                    + timeStamp + ".log");
        }
        return null;
    }

    /**
     * Get latitude reference according to coordinate position (N/S)
     *
     * @param latitude Latitude as double
     * @return "S" if latitude is under 0.0, otherwise "N"
     */
    public static String latitudeRef(double latitude) {
        return latitude < 0.0d ? "S" : "N";
    }

    /**
     * Get longitude reference according to coordinate position (E/W)
     *
     * @param longitude longitude as double
     * @return "W" if longitude is under 0.0, otherwise "E"
     */
    public static String longitudeRef(double longitude) {
        return longitude < 0.0d ? "W" : "E";
    }

    /**
     * Convert latitude or longitude to valid value for exif
     *
     * @param subject latitude or longitude as double
     * @return subject in string EXIF valid format of degrees,minutes,seconds
     */
    public static String GPSConvert(double subject) {
        StringBuilder builder = new StringBuilder();

        // Convert subject to positive number
        subject = Math.abs(subject);
        // The parts are truncated, not rounded, and seconds are kept in thousandths. For example,
        // -12.5 gives 12 degrees, 30 minutes, 0 seconds, which becomes "12/1,30/1,0/1000,".
        int degrees = (int) subject;
        subject *= 60;
        subject -= (degrees * 60.0d);
        int minutes = (int) subject;
        subject *= 60;
        subject -= (minutes * 60.0d);
        int seconds = (int) (subject * 1000.0d);

        builder.append(degrees);
        builder.append("/1,");
        builder.append(minutes);
        builder.append("/1,");
        builder.append(seconds);
        builder.append("/1000,");
        return builder.toString();
    }

    /**
     * Add location information to exif data.
     *
     * @param exif     HashMap of exif info to be compiled
     * @param location Latest known location
     */
    public static void addGeoLocationToExif(HashMap<String, String> exif, Location location) {
        SimpleDateFormat dateStampFormat;
        SimpleDateFormat timeStampFormat;

        // A null location leaves the map untouched.
        if (location != null) {
            dateStampFormat = new SimpleDateFormat(GPS_DATE_FORMAT_STR);
            timeStampFormat = new SimpleDateFormat(GPS_TIME_FORMAT_STR);

            // The GPS date and time stamps are written in UTC, which is what the EXIF GPS tags
            // expect, regardless of the device time zone.
            TimeZone tmzUTC = TimeZone.getTimeZone("UTC");
            dateStampFormat.setTimeZone(tmzUTC);
            timeStampFormat.setTimeZone(tmzUTC);

            Date dateTime = new Date(location.getTime());
            exif.put(ExifInterface.TAG_GPS_DATESTAMP, dateStampFormat.format(dateTime));
            exif.put(ExifInterface.TAG_GPS_TIMESTAMP, timeStampFormat.format(dateTime));

            exif.put(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef(location.getLongitude()));
            exif.put(ExifInterface.TAG_GPS_LONGITUDE, GPSConvert(location.getLongitude()));

            exif.put(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef(location.getLatitude()));
            exif.put(ExifInterface.TAG_GPS_LATITUDE, GPSConvert(location.getLatitude()));
        }
    }

    /**
     * Add orientation value to exif data.
     *
     * @param exif        HashMap of exif info to be compiled
     * @param orientation Photo orientation
     */
    public static void addPhotoOrientationToExif(HashMap<String, String> exif, int orientation) {
        // Only exact 90, 180 and 270 values are mapped. Anything else, including negative values
        // or 360, is written as normal orientation.
        switch (orientation) {
            case 90:
                exif.put(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                break;
            case 180:
                exif.put(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
                break;
            case 270:
                exif.put(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
                break;
            default:
                exif.put(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                break;
        }
    }

    /**
     * Sends mediaserver service the fileScanStart intent to add file to scanner
     *
     * @param context
     * @param filename
     */
    public static void addMediaServerNotification(Context context, String filename, int burstInterval) {
        Class mediaServerClass = null;
        try {
            // The service class is looked up by name, so this works in builds where it is absent;
            // in that case the call just logs and returns.
            mediaServerClass = Class.forName("com.zennovia.mediaserver.FJMediaServer");
        } catch (ClassNotFoundException e) {
            FJLog.debug(TAG, "No class found for FJMediaServer");
            return;
        }

        Intent mediaScanIntent = new Intent(context, mediaServerClass);
        mediaScanIntent.setAction("com.zennovia.mediaserver.FJMediaServer.action.ADD_SCAN_NOTIFICATION");
        mediaScanIntent.putExtra("notification_path", filename);
        // The extra is omitted unless the interval is positive, so the service receives no
        // burst_interval key for single shots.
        if (burstInterval > 0) {
            mediaScanIntent.putExtra("burst_interval", burstInterval);
        }
        context.startService(mediaScanIntent);
    }

    /**
     * Copies file from source to destination
     *
     * @param src Source file
     * @param dst Destination file
     * @return true if the file was copied, else false
     */
    public static boolean copyFile(File src, File dst) {
        InputStream in = null;
        FileOutputStream out = null;
        boolean success = false;
        try {
            in = new FileInputStream(src);
            // An existing destination file is overwritten.
            out = new FileOutputStream(dst);
            byte[] buf = new byte[2048];
            int len;
            do {
                len = in.read(buf);
                if (len != -1) {
                    out.write(buf, 0, len);
                }
            } while (len != -1);

            // Transfer buffer to file
            out.flush();
            // This is set only after every byte has been written and flushed. A later error while
            // closing is logged but does not change the result.
            success = true;
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioe) {
                FJLog.error(TAG, "Error closing streams");
            }
        }
        return success;

    }

    /**
     * This is the inverse of addPhotoOrientationToExif. Undefined or unknown EXIF values give 0.
     */
    public static int getNormalExifRotation(int exifRotation) {
        int rotation = 0;
        switch (exifRotation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                rotation = 0;
                break;
        }
        return rotation;
    }

    /**
     * Deletes a media file, or a burst folder with its frames, from storage
     *
     * @return true if the file was deleted, else false
     */
    public static boolean deleteFile(Context context, File file) {
        return deleteRecursive(file);
    }

    /**
     * Removes the MediaStore entry of a deleted image or video file, if it has one
     */
    public static void notifyMediaDeleted(Context context, String path) {
        Uri uri = getImageContentUri(context, path);
        if (uri == null) {
            uri = getVideoContentUri(context, path);
        }
        if (uri != null) {
            context.getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * Gets the MediaStore content Uri of an image file
     *
     * @return content Uri, or null when MediaStore has no such image
     */
    public static Uri getImageContentUri(Context context, String path) {
        long id = Thumbnail.getMediaStoreImageIdFromPath(context, path);
        return id > 0 ? ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri("external"), id) : null;
    }

    /**
     * Gets the MediaStore content Uri of a video file
     *
     * @return content Uri, or null when MediaStore has no such video
     */
    public static Uri getVideoContentUri(Context context, String path) {
        long id = Thumbnail.getMediaStoreVideoIdFromPath(context, path);
        return id > 0 ? ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri("external"), id) : null;
    }

    /**
     * Opens the file in the app the user picks for its type, handed over through the app's
     * FileProvider (a file: URI may not leave the app).
     */
    public static void openFile(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase(Locale.US));
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FJLog.error(TAG, "No app opens " + file, e);
        }
    }
}
