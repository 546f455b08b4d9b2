/*
 * Indexes media files into MediaDataSource. It picks a format-specific FileScanner from each
 * file's extension-derived MIME type, stores the resulting Media record, then adds a thumbnail ID.
 * scanInitial walks a path and scans each file directly on the calling thread with no per-file
 * listener callbacks. scanFile sends ordinary files through the system media scanner first,
 * finishes them on a background task and reports progress to the registered listener. Files in a
 * folder whose name starts with "BURST" are tagged with that folder as their burst group, and the
 * first frame also yields an extra "image/burst" record for the folder itself.
 */
package com.zennovia.mediaserver.Scanners;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.media.DB.Media;
import com.zennovia.media.DB.MediaDataSource;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaScanner {

    private static final String TAG = MediaScanner.class.getSimpleName();

    /**
     * Event kinds passed to callListener, each selecting one MediaScannerListener method.
     */
    private static final int SCAN_COMPLETED = 0;

    private static final int THUMBNAIL_COMPLETED = 1;

    private static final int BEFORE_SCAN = 2;

    private final Context mContext;

    /**
     * Maps a lower-case MIME type to its scanner; one scanner instance can sit under several keys.
     */
    private HashMap<String, FileScanner> mScanners;

    private MediaScannerListener mMediaScannerListener;

    private MediaDataSource mMediaDataSource;

    /**
     * Stored on each burst folder record made by createBurstFrom; it is zero until
     * setBurstInterval is called.
     */
    private int mBurstInterval;

    public MediaScanner(Context context, MediaDataSource db) {
        mContext = context;
        mMediaDataSource = db;
        mScanners = new HashMap<>();
        registerFileScanners();
    }

    public void setCallback(MediaScannerListener p) {
        mMediaScannerListener = p;
    }

    /**
     * If more than one scanner lists the same MIME type, the scanner registered last wins.
     */
    private void registerFileScanners() {
        FileScanner scanner = new JPEGScanner(mContext);
        for (String mimetype : JPEGScanner.SUPPORTED_MIME) {
            mScanners.put(mimetype, scanner);
        }
        scanner = new MPEGScanner(mContext);
        for (String mimetype : MPEGScanner.SUPPORTED_MIME) {
            mScanners.put(mimetype, scanner);
        }
        scanner = new PNGScanner(mContext);
        for (String mimetype : PNGScanner.SUPPORTED_MIME) {
            mScanners.put(mimetype, scanner);
        }
        scanner = new GIFScanner(mContext);
        for (String mimetype : GIFScanner.SUPPORTED_MIME) {
            mScanners.put(mimetype, scanner);
        }
    }

    /**
     * A scanner stored under several MIME types gets release called once per key.
     */
    private void unregisterFileScanners() {
        for (Map.Entry<String, FileScanner> entry : mScanners.entrySet()) {
            entry.getValue().release();
        }
    }

    private FileScanner getScannerForMime(String mime) {
        mime = mime.toLowerCase();
        return mScanners.get(mime);
    }

    /**
     * The recursion skips entries ending in ".jpg.t" and hidden entries starting with ".". Only
     * the top-level path keeps the camera app name, so nested files get null. A directory whose
     * listing returns null is skipped silently.
     */
    public void scanInitial(File filename, String cameraApp) {
        if (!filename.isDirectory()) {
            doCheckFile(filename, cameraApp, false);
        } else {
            File[] files = filename.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.getName().endsWith(".jpg.t") || file.getName().startsWith(".")) {
                    continue;
                }
                scanInitial(file, null);
            }
        }
    }

    public void fixMediaDatabase() {
        /* Get the list of media objects */
        List<Media> medialist = mMediaDataSource.getMedia();
        /* Iterate the objects in reverse order */
        for (int i = medialist.size() - 1; i >= 0; i--) {
            Media media = medialist.get(i);
            File mediafile = new File(media.getFilename());
            if (!mediafile.exists()) {
                /* Remove media missing file from DB */
                mMediaDataSource.deleteMedia(mediafile.getAbsolutePath());
            }
        }
    }

    /**
     * Same walk as scanInitial, but each file goes through checkFile, so ordinary files finish
     * asynchronously.
     */
    public void scanFile(File filename, String cameraApp) {
        if (!filename.isDirectory()) {
            checkFile(filename, cameraApp);
        } else {
            File[] files = filename.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.getName().endsWith(".jpg.t") || file.getName().startsWith(".")) {
                    continue;
                }
                scanFile(file, null);
            }
        }
    }

    /**
     * Does nothing when no listener is set, and ignores an unknown kind.
     */
    private void callListener(String file, String thumb, boolean state, int kind) {
        if (mMediaScannerListener != null) {
            if (kind == SCAN_COMPLETED) {
                mMediaScannerListener.onScanFileComplete(file, state);
            } else if (kind == THUMBNAIL_COMPLETED) {
                mMediaScannerListener.onThumbnailFileComplete(file, thumb, state);
            } else if (kind == BEFORE_SCAN) {
                mMediaScannerListener.onBeforeScanFile(file);
            }
        }
    }

    /**
     * Burst frames are scanned right here on the calling thread. Other files are first handed to
     * the system media scanner.
     */
    private void checkFile(File filename, String cameraApp) {
        if (filename.getParentFile().getName().startsWith("BURST")) {
            doCheckFile(filename, cameraApp, true);
        } else {
            mediaStoreScan(filename.getAbsolutePath(), cameraApp);
        }
    }

    /**
     * Example: "BURST001/IMG_1.jpg" is a burst file, and its base name "IMG_1" ends with "_1", so
     * it is the first frame; "BURST001/IMG_2.jpg" is only a burst file.
     */
    private void doCheckFile(File filename, String cameraApp, boolean async) {
        boolean isBurst = false;
        boolean isBurstPart0 = false;
        if (filename.getParentFile().getName().startsWith("BURST")) {
            isBurst = true;
            String burstName = filename.getName();
            int dot = burstName.lastIndexOf(".");
            if (dot != -1 && burstName.substring(0, dot).endsWith("_1")) {
                isBurstPart0 = true;
            }
        }
        // Listener callbacks fire only for async, non-burst scans, so neither scanInitial nor a
        // burst frame reports per-file events.
        if (!isBurst && async) {
            callListener(filename.getAbsolutePath(), null, true, BEFORE_SCAN);
        }
        String extension = null;
        // pos must be above 0, so a name such as ".png" counts as having no extension, while
        // "photo.PNG" gives "PNG".
        int pos = filename.getName().lastIndexOf(".");
        if (pos > 0) {
            extension = filename.getName().substring(pos + 1);
        }
        if (extension == null) {
            FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG,
                    "Couldn't recognize extension for file: " + filename.getAbsolutePath());
            if (async) {
                callListener(filename.getAbsolutePath(), null, false, SCAN_COMPLETED);
            }
            return;
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime == null) {
            FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG,
                    "No mime type for file: " + filename.getAbsolutePath());
            if (async) {
                callListener(filename.getAbsolutePath(), null, false, SCAN_COMPLETED);
            }
            return;
        }
        FileScanner scanner = getScannerForMime(mime);
        if (scanner == null) {
            FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Unsupported file type: " + extension);
            if (async) {
                callListener(filename.getAbsolutePath(), null, false, SCAN_COMPLETED);
            }
            return;
        }
        Media media = scanner.scan(filename);
        // Returns without any listener callback when the scanner produced no MIME type.
        if (media.getMimeType() == null) {
            FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG,
                    "Unknown MIME type for file: " + filename.getAbsolutePath());
            return;
        }
        media.setCameraApp(cameraApp);
        media.setLibrary(getLibrary(filename.getAbsolutePath()));
        if (isBurst) {
            media.setBurstGroup(filename.getParentFile().getName());
        }
        // Stored before thumbnail work starts, so the record exists before a thumbnail is made.
        mMediaDataSource.createMedia(media);
        if (isBurstPart0) {
            createBurstFrom(media, scanner);
            FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Scan for burst");
        }
        if (!isBurst && async) {
            callListener(filename.getAbsolutePath(), null, true, SCAN_COMPLETED);
        }
        // An existing thumbnail file ends the method early, which skips the THUMBNAIL_COMPLETED
        // callback.
        if (media.getThumbnailId() != null && !media.getThumbnailId().isEmpty()
                && new File(media.getThumbnailId()).exists()) {
            return;
        }
        String thumbID = scanner.getThumbnailID(filename, mime);
        if (thumbID != null) {
            media.setThumbnailId(thumbID);
            // Stores the record again, now carrying the thumbnail ID.
            mMediaDataSource.createMedia(media);
        }
        if (!isBurst && async) {
            // success is true exactly when the record has a thumbnail ID.
            callListener(filename.getAbsolutePath(), media.getThumbnailId(),
                    media.getThumbnailId() != null, THUMBNAIL_COMPLETED);
        }
    }

    /**
     * Copies the first frame's record and turns the copy into a record for the burst folder: its
     * filename is the folder path, its name is the folder name, its MIME type is "image/burst",
     * and the burst interval goes into its video bitrate field. Unlike single files, it always
     * notifies the listener, first of the scan and then of the thumbnail. The thumbnail is made
     * from the first frame's file.
     */
    private void createBurstFrom(Media media, FileScanner scanner) {
        Media burstMedia = new Media(media);
        File filename = new File(media.getFilename());
        burstMedia.setFilename(filename.getParent());
        burstMedia.setName(media.getBurstGroup());
        burstMedia.setBurstGroup(null);
        burstMedia.setMimeType("image/burst");
        burstMedia.setVideoBitrate(mBurstInterval);
        mMediaDataSource.createMedia(burstMedia);
        callListener(burstMedia.getFilename(), null, true, SCAN_COMPLETED);
        String thumbID = scanner.getThumbnailID(filename, burstMedia.getMimeType());
        burstMedia.setThumbnailId(thumbID);
        mMediaDataSource.createMedia(burstMedia);
        callListener(burstMedia.getFilename(), burstMedia.getThumbnailId(), thumbID != null,
                THUMBNAIL_COMPLETED);
    }

    /**
     * Example: for "/storage/emulated/0/DCIM/Camera/IMG_1.jpg", base points at "DCIM" and the next
     * "/" after "DCIM/" ends "Camera", which is returned. A file directly inside DCIM, or outside
     * it, gives null.
     */
    private String getLibrary(String filename) {
        int base = filename.indexOf(Environment.DIRECTORY_DCIM);
        int library = filename.indexOf("/", base + Environment.DIRECTORY_DCIM.length() + 1);
        String librarypath = null;
        if (base != -1 && library != -1) {
            librarypath = filename.substring(base + Environment.DIRECTORY_DCIM.length() + 1,
                    library);
        }
        return librarypath;
    }

    public void release() {
        unregisterFileScanners();
    }

    /**
     * The completion callback hands doCheckFile to AsyncTask.execute with async set, so database
     * and thumbnail work runs on a background thread and the listener hears about it.
     */
    private void mediaStoreScan(String path, final String cameraApp) {
        String[] paths = new String[] {
                path
        };
        MediaScannerConnection.scanFile(mContext, paths, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(final String path, Uri uri) {
                        FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Scanned " + path + ":");
                        FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "-> uri=" + uri);
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                doCheckFile(new File(path), cameraApp, true);
                            }
                        });
                    }
                });
    }

    /**
     * Read only when a burst folder record is created, so records made earlier keep the value in
     * effect at that time.
     */
    public void setBurstInterval(int burstInterval) {
        this.mBurstInterval = burstInterval;
    }

    /**
     * When files go through scanFile, these callbacks come from the background task and not the
     * caller's thread.
     */
    public interface MediaScannerListener {
        void onScanFileComplete(String filename, boolean success);

        void onThumbnailFileComplete(String filename, String thumbid, boolean success);

        void onBeforeScanFile(String filename);
    }

}
