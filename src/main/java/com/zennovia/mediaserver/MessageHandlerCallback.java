package com.zennovia.mediaserver;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zennovia.base.Helpers.FJLog;

import java.io.File;

/**
 * Handles the media server's messages on its handler thread: directory and file events from the
 * DirectoryObserver instances, and the scans and GIF builds the service queues.
 */
public class MessageHandlerCallback implements Handler.Callback {
    private static final String TAG = MessageHandlerCallback.class.getSimpleName();
    /**
     * Files the camera reported through ACTION_ADD_SCAN_NOTIFICATION are stored with this app name.
     */
    static final String CAMERA_APP = "zennovia";

    private final FJMediaServer mServer;

    public MessageHandlerCallback(FJMediaServer server) {
        mServer = server;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Bundle b = msg.getData();
        switch (msg.what) {
            case 1000: // new directory
                mServer.watchDatabase.createObsDir(b.getString("watch_dir"), b.getString("dir_name"));
                mServer.watchDirectory(b.getString("watch_dir"), b.getString("dir_name"));
                break;
            case 1001: // watched directory deleted: its rows go, and the media rows whose file is gone
                mServer.stopWatchingDirectory(b.getString("dir_name"));
                mServer.watchDatabase.deleteObsDir(b.getString("dir_name"));
                mServer.mediaScanner.fixMediaDatabase();
                mServer.onMediaChanged(-1, null);
                break;
            case 1002:
                handleFileEvent(b.getString("full_path"), b.getString("action"));
                break;
            case 1003: // initial scan
                if (!mServer.initialScanRunning) {
                    mServer.startInitialScan(b.getBoolean("auto"));
                }
                break;
            case 1004:
                mServer.scanPendingDirectories();
                break;
            case 1006:
                mServer.startPendingScanThread();
                break;
            case 1007:
                mServer.buildAnimatedGif(b.getString("burst_group"), b.getInt("quality"));
                break;
            case 1008:
                mServer.startPeriodicScan();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * A deleted file leaves the database. A modified file or directory is scanned, unless the same
     * path was scanned within the last second (a file write and a pending notification replay
     * come together).
     */
    private void handleFileEvent(String fullPath, String action) {
        FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, action + ": " + fullPath);
        if (DirectoryObserver.FA_DELETE.equals(action)) {
            if (mServer.mediaDatabase.deleteMedia(fullPath) > 0) {
                mServer.onMediaChanged(-1, fullPath);
            }
            return;
        }
        mServer.pruneRecentEventTimes();
        File file = new File(fullPath);
        if (!file.exists() || mServer.recentEventTimes.containsKey(fullPath)) {
            return;
        }
        mServer.recentEventTimes.put(fullPath, System.currentTimeMillis());
        String cameraApp = mServer.pendingNotifications.contains(fullPath) ? CAMERA_APP : null;
        mServer.mediaScanner.scanFile(file, cameraApp);
    }
}
