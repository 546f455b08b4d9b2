/*
 * Rescans, with the camera app stored for it, each media row that has no thumbnail and whose file
 * still exists, then reports one media change only if at least one file was rescanned.
 */
package com.zennovia.mediaserver;

import com.zennovia.media.DB.Media;

import java.io.File;

/**
 * Scans again the stored media that have no thumbnail, so their thumbnails get made.
 */
public class PendingScanTask implements Runnable {
    private final FJMediaServer mServer;

    public PendingScanTask(FJMediaServer server) {
        mServer = server;
    }

    @Override
    public void run() {
        int count = 0;
        for (Media media : mServer.mediaDatabase.getMediaWithoutThumbnail()) {
            File file = new File(media.getFilename());
            // Rows whose file is gone are skipped and not counted.
            if (file.exists()) {
                mServer.mediaScanner.scanInitial(file, media.getCameraApp());
                count++;
            }
        }
        if (count > 0) {
            mServer.onMediaChanged(-1, null);
        }
    }
}
