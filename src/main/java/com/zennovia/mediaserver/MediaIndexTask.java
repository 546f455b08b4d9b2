package com.zennovia.mediaserver;

import android.content.Context;
import android.os.Handler;

import com.zennovia.media.DB.Media;
import com.zennovia.media.DB.MediaDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks the watch directories and reports to the listener each file the database lacks or whose
 * modification time changed (the server queues its scan), then the number of new files.
 */
public class MediaIndexTask implements Runnable {
    private final MediaDataSource mMediaDatabase;
    private final List<String> mWatchDirectories;
    private MediaIndexListener mListener;
    private int mAdded;

    public interface MediaIndexListener {
        void onFileModified(String fullPath);

        void onFilesAdded(int count);
    }

    public MediaIndexTask(Context context, MediaDataSource mediaDatabase, List<String> watchDirectories, Handler handler) {
        mMediaDatabase = mediaDatabase;
        mWatchDirectories = new ArrayList<>(watchDirectories);
    }

    public void setListener(MediaIndexListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        mAdded = 0;
        for (String dir : FJMediaServer.outermostDirectories(mWatchDirectories)) {
            index(new File(dir));
        }
        if (mListener != null) {
            mListener.onFilesAdded(mAdded);
        }
    }

    /**
     * Hidden names and thumbnail temp files are skipped, as the scanner skips them.
     */
    private void index(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".") || file.getName().endsWith(".jpg.t")) {
                continue;
            }
            if (file.isDirectory()) {
                index(file);
                continue;
            }
            String fullPath = file.getAbsolutePath();
            Media media = mMediaDatabase.getMedia(fullPath);
            if (media == null) {
                mAdded++;
            }
            if ((media == null || media.getFileLastModified() != file.lastModified()) && mListener != null) {
                mListener.onFileModified(fullPath);
            }
        }
    }
}
