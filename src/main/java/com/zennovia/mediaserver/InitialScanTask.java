package com.zennovia.mediaserver;

import android.content.Context;
import android.content.SharedPreferences;

import com.zennovia.base.Helpers.FJLog;

import java.io.File;
import java.util.ArrayList;

/**
 * Scans every watch directory into the database and removes rows whose file is gone. Scan
 * progress is broadcast while it runs.
 */
public class InitialScanTask implements Runnable {
    private static final String TAG = InitialScanTask.class.getSimpleName();

    private final FJMediaServer mServer;
    private final boolean mPending;

    /**
     * @param pending Whether the scan was scheduled for the pending directories at start; it then
     *                clears the pending flag when done
     */
    public InitialScanTask(FJMediaServer server, boolean pending) {
        mServer = server;
        mPending = pending;
        // Set here, on the handler thread, so no second scan starts meanwhile.
        server.initialScanRunning = true;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        FJMediaServer.ProgressBroadcaster broadcaster = mServer.new ProgressBroadcaster();
        new Thread(broadcaster).start();
        try {
            for (String dir : FJMediaServer.outermostDirectories(new ArrayList<>(mServer.watchDirectories))) {
                if (new File(dir).isDirectory()) {
                    mServer.mediaScanner.scanInitial(new File(dir), null);
                }
            }
            mServer.mediaScanner.fixMediaDatabase();
            if (mPending) {
                SharedPreferences.Editor editor = mServer.getSharedPreferences("fjmediaserver", Context.MODE_PRIVATE).edit();
                editor.putBoolean("media_server_pending", false);
                editor.commit();
            }
        } finally {
            broadcaster.stop();
            mServer.initialScanRunning = false;
        }
        FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Initial scan done", start);
        mServer.onMediaChanged(-1, null);
    }
}
