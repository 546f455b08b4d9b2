package com.zennovia.mediaserver;

import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;

import com.zennovia.base.Helpers.FJLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the inotify interface to monitor changes to the file system
 * <p>
 * It monitors two things:
 * 1) For changes to the watched folder that effect the list of available directories
 * 2) For write actions on the files in these directories
 */

public class DirectoryObserver extends FileObserver {

    // File actions reported to the handler
    public static final String FA_MODIFY = "modify";
    public static final String FA_DELETE = "delete";

    private static String TAG = DirectoryObserver.class.getSimpleName();

    /**
     * Included in WATCH_MASK and compared in onEvent to recognise that a subdirectory was created.
     */
    public static final int IS_DIR = 0x40000000; // Duplicate the value from linux/inotify.h


    /**
     * Bare MODIFY produces no action in onEvent. A file is reported when it is closed after
     * writing, moved in, or has its attributes changed.
     */
    private static final int WATCH_MASK = IS_DIR | MODIFY | ATTRIB | CLOSE_WRITE | MOVED_FROM | MOVED_TO
            | CREATE | DELETE | DELETE_SELF;

    private Handler mHandler;
    private String mFullPath;
    private String mWatchDir;
    private List<String> mMsgObjList;

    /**
     * Setup the super class to watch for any changes in the given directory
     * @param watchDir The root dir to watch for new folders
     * @param path The full path of the folder this object will monitor
     */
    public DirectoryObserver(String watchDir, String path, Handler handler) {
        super(path, WATCH_MASK);
        mWatchDir = watchDir;
        mFullPath = path;
        mHandler = handler;
        mMsgObjList = new ArrayList<String>();
    }

    // Take a mask value that indicates the events to monitor within this folder
    public DirectoryObserver(String watchDir, String path, int mask, Handler handler) {
        super(path, mask);
        mWatchDir = watchDir;
        mFullPath = path;
        mHandler = handler;
        mMsgObjList = new ArrayList<String>();
    }



    /**
     * Override the incoming events of the super class to examine only the modification action
     *
     * @param event The type of event
     * @param path  The file that caused the event
     */
    @Override
    public void onEvent(int event, String path) {
        // Serialises event handling with the pending-path list that removePreviousMsg reads and
        // changes.
        synchronized (this) {

            // A null path skips this filter and goes on to the event checks.
            if ((path != null) && (path.endsWith(".jpg.t") || path.startsWith("."))) {

                 // Ignore temporary and hidden files

            } else {
                String action = "";

                // The order of checks matters. An event carrying both modify and delete bits is
                // reported as FA_MODIFY.
                if (((event & CLOSE_WRITE) != 0) || ((event & MOVED_TO) != 0) || ((event & ATTRIB) != 0)) {
                    // On Close Write, Moved To or Attrib
                    action = FA_MODIFY;
                } else if (((event & DELETE) != 0) || ((event & MOVED_FROM) != 0)) {
                    // On Delete or MovedFrom
                    action = FA_DELETE;
                } else if (event == (IS_DIR | CREATE)) {
                    // The match is exact: only a bare directory creation gets here. A plain file
                    // CREATE matches no branch and is reported later through CLOSE_WRITE.
                    FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "New directory: " + path);

                    // Notify the handler about the new directory
                    Bundle b = new Bundle();
                    b.putString("watch_dir", mWatchDir);
                    b.putString("dir_name", mFullPath + File.separator + path);
                    Message msg = mHandler.obtainMessage();
                    // The handler tells messages apart by what: 1000 is a new subdirectory, 1001
                    // is the watched directory deleted, 1002 is a file change.
                    msg.what = 1000;
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                    return;

                } else if ((event & DELETE_SELF) != 0) {
                    FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Delete observer for directory: " + mFullPath);

                    // Notify the handler that the observed directory was deleted
                    Bundle b = new Bundle();
                    b.putString("dir_name", mFullPath);
                    Message msg = mHandler.obtainMessage();
                    msg.what = 1001;
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                    return;

                }

                if (!action.isEmpty() && (path != null)) {
                    Bundle b = new Bundle();
                    String full_path = mFullPath + File.separator + path;
                    b.putString("full_path", full_path);
                    b.putLong("timestamp", System.currentTimeMillis());
                    b.putString("action", action);
                    Message msg = mHandler.obtainMessage();
                    // Handler.removeMessages matches obj by reference. The list therefore keeps
                    // this exact String instance, and removePreviousMsg fetches it back from the
                    // list.
                    msg.what = 1002;
                    msg.setData(b);
                    msg.obj = full_path;
                    // Cancelling a still-pending message for the same path first collapses a burst
                    // of events into the latest one.
                    removePreviousMsg(full_path);
                    mHandler.sendMessage(msg);
                    // Recorded so that a later event for this path can cancel the message while it
                    // is still queued.
                    mMsgObjList.add(full_path);
                    FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Event: " + String.valueOf(event) + " (" + event2String(event) + ")  Path: " + path);

                }
            }
        }
    }

    // Drop a pending file change message for the same path
    private void removePreviousMsg(String strMsg) {
        // Each add is preceded by this removal, so the list holds at most one entry per path.
        int pos = mMsgObjList.indexOf(strMsg);
        if (pos != -1) {
            String obj = mMsgObjList.get(pos);
            if (obj != null) {
                mHandler.removeMessages(1002, obj);
                mMsgObjList.remove(obj);
            }
        }
    }

    /**
     * Used for logging only. Combinations not listed give an empty string.
     */
    private String event2String(int event) {
        String strEv = "";

        switch (event) {
            case ATTRIB:
                strEv = "ATTRIB";
                break;
            case CLOSE_NOWRITE:
                strEv = "CLOSE_NOWRITE";
                break;
            case CLOSE_WRITE:
                strEv = "CLOSE_WRITE";
                break;
            case CREATE:
                strEv = "CREATE";
                break;
            case DELETE:
                strEv = "DELETE";
                break;
            case DELETE_SELF:
                strEv = "DELETE_SELF";
                break;
            case MODIFY:
                strEv = "MODIFY";
                break;
            case MOVED_FROM:
                strEv = "MOVED_FROM";
                break;
            case MOVED_TO:
                strEv = "MOVED_TO";
                break;
            case MOVE_SELF:
                strEv = "MOVE_SELF";
                break;
            case ACCESS:
                strEv = "ACCESS";
                break;
            case IS_DIR | ATTRIB:
                strEv = "ISDIR | ATTRIB";
                break;
            case IS_DIR | CLOSE_NOWRITE:
                strEv = "ISDIR | CLOSE_NOWRITE";
                break;
            case IS_DIR | OPEN:
                strEv = "ISDIR | OPEN";
                break;
            case OPEN:
                strEv = "OPEN";
                break;
            case ALL_EVENTS:
                strEv = "ALL_EVENTS";
                break;
        }

        return strEv;
    }
}
