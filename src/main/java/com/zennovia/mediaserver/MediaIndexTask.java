package com.zennovia.mediaserver;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zennovia.media.DB.Media;
import com.zennovia.media.DB.MediaDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks the watch directories and queues a scan (message 1002) for each file the database lacks.
 * A stored file whose modification time changed is reported to the listener.
 */
public class MediaIndexTask implements Runnable {
    private final MediaDataSource mMediaDatabase;
    private final List<String> mWatchDirectories;
    private final Handler mHandler;
    private MediaIndexListener mListener;
    private int mAdded;

    public interface MediaIndexListener {
        void onFileModified(String fullPath);

        void onFilesAdded(int count);
    }

    public MediaIndexTask(Context context, MediaDataSource mediaDatabase, List<String> watchDirectories, Handler handler) {
        mMediaDatabase = mediaDatabase;
        mWatchDirectories = new ArrayList<>(watchDirectories);
        mHandler = handler;
    }

    public void setListener(MediaIndexListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        mAdded = 0;
        for (String dir : mWatchDirectories) {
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
                Bundle b = new Bundle();
                b.putString("full_path", fullPath);
                b.putLong("timestamp", System.currentTimeMillis());
                b.putString("action", DirectoryObserver.FA_MODIFY);
                Message message = mHandler.obtainMessage(1002);
                message.setData(b);
                message.obj = fullPath;
                mHandler.sendMessage(message);
                mAdded++;
            } else if (media.getFileLastModified() != file.lastModified() && mListener != null) {
                mListener.onFileModified(fullPath);
            }
        }
    }
}
