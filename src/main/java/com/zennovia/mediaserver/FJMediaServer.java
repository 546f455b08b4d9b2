/*
 * A background Service that keeps a media database in step with storage directories and reports
 * scan, thumbnail and GIF progress to the app. onCreate opens the two data sources, builds
 * watchDirectories and starts a HandlerThread. onStartCommand then turns each intent action into a
 * Message with a numeric what code on messageHandler, and MessageHandlerCallback handles it there.
 * Scanner, index and GIF task callbacks become broadcasts and notifications. The
 * pendingNotifications, thumbnailPaths and gifPaths lists act as one-shot subscriptions: a path
 * gets its targeted broadcast only while it is in the matching list.
 */
package com.zennovia.mediaserver;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;

import com.zennovia.camera.CameraMainActivity;
import com.zennovia.gallerySlider.GallerySliderActivity;
import com.zennovia.base.Helpers.FJLog;
import com.zennovia.media.Camera.Helpers.FJSysMedia;
import com.zennovia.media.DB.Media;
import com.zennovia.media.DB.MediaDataSource;
import com.zennovia.media.DB.ObsDir;
import com.zennovia.media.DB.ObsDirDataSource;
import com.zennovia.mediaserver.Scanners.MediaScanner;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FJMediaServer extends Service implements BurstGifTask.BurstGifListener, MediaScanner.MediaScannerListener, MediaIndexTask.MediaIndexListener {
    static String TAG = FJMediaServer.class.getSimpleName();

    public static final String CLASS_NAME = FJMediaServer.class.getCanonicalName();
    public static final String ACTION_START = CLASS_NAME + ".action.START";
    public static final String ACTION_SCAN = CLASS_NAME + ".action.SCAN";
    public static final String ACTION_INITIAL_SCAN = CLASS_NAME + ".action.INITIAL_SCAN";
    public static final String ACTION_ADD_SCAN_NOTIFICATION = CLASS_NAME + ".action.ADD_SCAN_NOTIFICATION";
    public static final String ACTION_CREATE_ANIMATED_GIF = CLASS_NAME + ".action.CREATE_ANIMATED_GIF";
    public static final String ACTION_ADD_DIRECTORY = CLASS_NAME + ".action.ADD_DIRECTORY";
    public static final String ACTION_FILESYSTEM_SCAN = CLASS_NAME + ".action.FILESYSTEM_SCAN";
    /**
     * Given this service and passed to the Handler in startHandlerThread, so every message posted
     * to messageHandler is dispatched to it.
     */
    private Handler.Callback handlerCallback = new MessageHandlerCallback(this);

    /**
     * list of watching directories
     */
    List<String> watchDirectories;
    /**
     * DirectoryObserver list to watch specified directories
     */
    private Map<String, DirectoryObserver> directoryObservers;
    /**
     * pending scan notifications
     */
    List<String> pendingNotifications;
    /**
     * thumbnail complete notifications
     */
    private List<String> thumbnailPaths;
    /**
     * animated GIF paths
     */
    private List<String> gifPaths;
    /**
     * Recent events mapped to their time; entries older than one second are pruned
     */
    Map<Object, Object> recentEventTimes;
    /**
     * Null until startHandlerThread runs in onCreate, and null again after stopHandlerThread. The
     * methods that post to it do not check for null.
     */
    Handler messageHandler;
    /**
     * Background thread for the message handler
     */
    private HandlerThread handlerThread;
    /**
     * Whether the initial scan is running
     */
    volatile boolean initialScanRunning;
    MediaScanner mediaScanner;
    /**
     * Stored observed directories, each tied to a watch directory. Read to restore observers; rows
     * for watch directories no longer listed are deleted in scanPendingDirectories.
     */
    ObsDirDataSource watchDatabase;
    MediaDataSource mediaDatabase;

    /**
     * Start time in ms of the last MediaIndexTask. It begins at 0, so the first startPeriodicScan
     * always runs.
     */
    private long lastScanTime;

    /**
     * Set only by buildAnimatedGif, so onScanProgress and notifyGifCompleted depend on a GIF build
     * having started first.
     */
    private NotificationHandler notificationHelper;


    /**
     * Returns the first entry, in list order, whose string is a prefix of the file's absolute
     * path, or null. Because the list order decides, an earlier, outer directory wins over a
     * later, inner one.
     */
    private String findWatchDirectory(File file) {
        String watchDirectory = null;
        for (String dir : watchDirectories) {
            if (file.getAbsolutePath().startsWith(dir)) {
                watchDirectory = dir;
                break;
            }
        }
        return watchDirectory;
    }

    /**
     * The directories of dirs that lie in no other one of them (DCIM/Camera lies in DCIM), so a walk
     * through their trees reaches each file once.
     */
    static List<String> outermostDirectories(List<String> dirs) {
        List<String> outermost = new ArrayList<>();
        for (String dir : dirs) {
            boolean inside = false;
            for (String other : dirs) {
                // Appending the separator keeps a sibling such as /s/DCIM2 from counting as inside
                // /s/DCIM. A directory never counts as inside itself, so two equal paths are both
                // kept.
                inside = inside || dir.startsWith(other + File.separator);
            }
            if (!inside) {
                outermost.add(dir);
            }
        }
        return outermost;
    }

    /**
     * Posts message 1003 after delay ms, with the flag under "auto". scanPendingDirectories uses
     * 10 s and true; ACTION_INITIAL_SCAN posts at once with false.
     */
    private void scheduleAutoScan(long delay, boolean scanComplete) {
        Bundle b = new Bundle();
        b.putBoolean("auto", scanComplete);
        Message m = messageHandler.obtainMessage();
        m.what = 1003;
        m.setData(b);
        messageHandler.sendMessageDelayed(m, delay);
    }

    void buildAnimatedGif(String burstGroup, int quality) {
        Media burstMedia = mediaDatabase.getMedia(FJSysMedia.getMediaStorageDir() + File.separator + burstGroup);
        // The frame interval is read from the video bitrate field of the burst group's own record.
        // A missing record or a value of 0 falls back to 200.
        int interval = burstMedia != null ? burstMedia.getVideoBitrate() : 0;
        if (interval == 0) {
            interval = 200;
        }
        // Loads every frame of the burst group. An empty group builds nothing and shows no
        // notification.
        List<Media> burstPhotos = mediaDatabase.getMedia(burstGroup, "image/burst", 0, false);
        if (!burstPhotos.isEmpty()) {
            File gifPath = FJSysMedia.GetOutputGIFFile();
            if (gifPath != null) {
                // Putting the output path into these three lists makes the later scanner callbacks
                // for that file send BEFORE_SCAN, SCAN_COMPLETE and THUMB_COMPLETE, plus the
                // completion notification.
                gifPaths.add(gifPath.getAbsolutePath());
                // Each build replaces the field, so progress and completion from any still-running
                // earlier build are shown on the newest handler.
                notificationHelper = new NotificationHandler(this);
                notificationHelper.showNotification("Building animated GIF", gifPath.getName());
                pendingNotifications.add(gifPath.getAbsolutePath());
                thumbnailPaths.add(gifPath.getAbsolutePath());
                BurstGifTask burstGifTask = new BurstGifTask(this, burstPhotos, gifPath, interval, quality);
                burstGifTask.setListener(this);
                // AsyncTask.execute uses the shared serial executor, so this waits behind
                // MediaIndexTask runs started the same way.
                AsyncTask.execute(burstGifTask);
            }
        }
    }

    /**
     * Start watching the given directory, or remove it from the database when it no longer exists
     */
    void watchDirectory(String watchDirectory, String dir) {
        // A path that is missing or is not a directory is removed from the store instead of
        // watched.
        if (!(new File(dir).exists()) || !(new File(dir).isDirectory())) {
            watchDatabase.deleteObsDir(dir);
        } else {
            // Observers are reused per directory, so a repeat call for the same dir only restarts
            // watching.
            DirectoryObserver directoryObserver = directoryObservers.get(dir);
            if (directoryObserver == null) {
                directoryObserver = new DirectoryObserver(watchDirectory, dir, messageHandler);
                directoryObservers.put(dir, directoryObserver);
            }
            directoryObserver.startWatching();
        }
    }

    void startInitialScan(boolean pending) {
        // Uses a new plain thread rather than the handler thread, so the scan runs alongside
        // queued messages.
        new Thread(new InitialScanTask(this, pending)).start();
    }

    /**
     * Add observers for the directories of a watch directory
     *
     * @return 1 if a new scan is required, else 0
     */
    private int scanDirectory(String watchDirectory, boolean scanPending) {
        int scans = 0;
        // A null or missing watch directory adds no observers and counts 0.
        if (watchDirectory != null && new File(watchDirectory).exists()) {
            List<ObsDir> recordList = watchDatabase.getObsDirs(watchDirectory);
            // With no stored rows, or when a pending scan is flagged, the tree is read from the
            // file system instead and the directory counts as one scan.
            if (recordList.isEmpty() || scanPending) {
                scans = 1;
                recordList = watchDatabase.getObsDirsFromFS(watchDirectory);
            }
            for (ObsDir record : recordList) {
                watchDirectory(record.getWatchDir(), record.getDirectory());
            }
        }
        return scans;
    }

    private void logWatchedDirectories() {
        for (Map.Entry<String, DirectoryObserver> entry : directoryObservers.entrySet()) {
            FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "DirectoryObserver: " + entry.getKey());
        }
    }

    /**
     * Watch all directories, scheduling a scan when needed, and drop unknown watch directories
     */
    final void scanPendingDirectories() {
        SharedPreferences preferences = getSharedPreferences("fjmediaserver", Context.MODE_PRIVATE);
        // Defaults to true, so on a first run every watch directory is read from the file system.
        boolean scanPending = preferences.getBoolean("media_server_pending", true);
        FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "pending scan: " + scanPending);
        int scans = 0;
        for (String watchDirectory : watchDirectories) {
            scans = scans + scanDirectory(watchDirectory, scanPending);
        }
        FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Number of watching directories: " + directoryObservers.size());
        logWatchedDirectories();
        sendPendingNotifications();
        // The sum only decides whether to schedule. For example, three watch directories of which
        // one needed a file system read give scans = 1, which schedules a single auto scan 10 s
        // later.
        if (scans > 0) {
            scheduleAutoScan(10000, true);
        }
        // Rows whose watch directory is no longer in watchDirectories are deleted. An example is a
        // directory added by ACTION_ADD_DIRECTORY, which joins the list only in memory.
        List<ObsDir> watchList = watchDatabase.getAllObsDirs();
        for (ObsDir record : watchList) {
            if (!watchDirectories.contains(record.getWatchDir())) {
                watchDatabase.deleteObsWatchDir(record.getWatchDir());
            }
        }

    }

    final void stopWatchingDirectory(String directory) {
        // Stops the observer and forgets it, so a later watchDirectory call creates a new one.
        DirectoryObserver directoryObserver = directoryObservers.get(directory);
        if (directoryObserver != null) {
            directoryObserver.stopWatching();
        }
        directoryObservers.remove(directory);
    }

    private void sendPendingNotifications() {
        // Re-posts each path as a modify scan (1002) stamped now. The list is left as is; entries
        // leave it only in onScanFileComplete.
        if (!pendingNotifications.isEmpty()) {
            for (String fullPath : pendingNotifications) {
                FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Found pending notification: " + fullPath);
                Bundle b = new Bundle();
                b.putString("full_path", fullPath);
                b.putLong("timestamp", System.currentTimeMillis());
                b.putString("action", "modify");
                Message message = messageHandler.obtainMessage();
                message.what = 1002;
                message.setData(b);
                messageHandler.sendMessage(message);
            }
        }
    }

    /**
     * Stop the observers of all directories under the specified watch directory
     */
    final void stopWatchingEntries(String watchDirectory) {
        // Only stops the observers. They stay in directoryObservers, so watchDirectory can restart
        // them.
        List<ObsDir> watchList = watchDatabase.getObsDirs(watchDirectory);
        for (ObsDir record : watchList) {
            DirectoryObserver directoryObserver = directoryObservers.get(record.getDirectory());
            if (directoryObserver != null) {
                directoryObserver.stopWatching();
            }
        }
    }

    private void startHandlerThread() {
        // The handler is created after start() because getLooper blocks until the thread's looper
        // exists.
        handlerThread = new HandlerThread("MediaRequestHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        messageHandler = new Handler(handlerThread.getLooper(), handlerCallback);
    }

    private void notifyGifCompleted(String fullPath) {
        Intent galleryIntent = new Intent(this, GallerySliderActivity.class);
        // The tap target opens the gallery at the GIF's record only if that record is already in
        // the database.
        Media m = mediaDatabase.getMedia(fullPath);
        if (m != null) {
            galleryIntent.putExtra("imageID", m.getId());
        }
        galleryIntent.putExtra("notification_id", 1);
        galleryIntent.putExtra("parentActivity", CameraMainActivity.class.getSimpleName());

        // Request code 0 with FLAG_UPDATE_CURRENT means each completed GIF overwrites the extras
        // of the previous pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                galleryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationHelper.updateNotification("Animated GIF completed", null, -1, contentIntent);
    }

    private void stopHandlerThread() {
        if (handlerThread != null) {
            try {
                // quitSafely still runs messages already due, and join waits for the thread to
                // end. If interrupted, both fields keep their values.
                handlerThread.quitSafely();
                handlerThread.join();
                handlerThread = null;
                messageHandler = null;
            } catch (InterruptedException e) {
                // ignored
            }
        }
    }

    /**
     * Values must be Long millisecond times, or the cast throws. Example: at now = 10000, an entry
     * stamped 8900 is removed and one stamped 9200 stays.
     */
    final void pruneRecentEventTimes() {
        long pruneTime = System.currentTimeMillis();
        Iterator<Map.Entry<Object, Object>> i = recentEventTimes.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Object, Object> e = i.next();
            // Remove entries older than one second
            if (((Long) e.getValue()) < pruneTime - 1000) {
                i.remove();
            }
        }
    }

    final void startPeriodicScan() {
        long scanTime = System.currentTimeMillis();
        // Allows at most one task per two minutes. With lastScanTime = 100000, a call at 200000
        // does nothing and a call at 221000 starts a task. The time is stamped at start, not at
        // completion.
        if (lastScanTime < scanTime - 2 * 60 * 1000) {
            MediaIndexTask task = new MediaIndexTask(this, mediaDatabase, watchDirectories, messageHandler);
            task.setListener(this);
            AsyncTask.execute(task);
            lastScanTime = scanTime;
        }
    }

    /**
     * start scan for pending updates
     */
    final void startPendingScanThread() {
        // Each call starts PendingScanTask on its own new thread.
        new Thread(new PendingScanTask(this)).start();
    }

    /**
     * Broadcasts scan progress every three seconds until stopped
     */
    public class ProgressBroadcaster implements Runnable {
        /**
         * volatile so that a stop() from another thread is seen by the loop.
         */
        private volatile boolean stopRequested;

        public void stop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            // The flag is checked once per 3 s cycle, so stopping can take up to 3 s. An interrupt
            // is printed and does not end the loop.
            while (!stopRequested) {
                broadcastScanProgress();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void broadcastScanProgress() {
        Intent broadcast = new Intent("com.zennovia.broadcast.action.SCAN_PROGRESS");
        sendBroadcast(broadcast);
    }


    @Override
    public void onScanProgress(int progress) {
        // Goes to the notification created by the latest buildAnimatedGif.
        notificationHelper.updateProgress(progress);
    }

    /**
     * Receives -1 and null from onFilesAdded to signal a change not tied to one file.
     */
    public void onMediaChanged(long notificationId, String fullPath) {
        Intent broadcast = new Intent("com.zennovia.broadcast.action.MEDIA_CHANGED");
        broadcast.putExtra("notification_path", fullPath);
        broadcast.putExtra("notification_id", notificationId);
        sendBroadcast(broadcast);
    }

    @Override
    public void onThumbnailFileComplete(String fullPath, String thumbnailPath, boolean thumbnailSucceed) {
        // Same handling as onThumbnailComplete, with no notification id (-1).
        onThumbnailComplete(-1, fullPath, thumbnailPath, thumbnailSucceed);
    }

    public void onThumbnailComplete(long notificationId, String fullPath, String thumbnailPath, boolean thumbnailSucceed) {
        // Each match removes one entry, so a second thumbnail for the same file sends only
        // MEDIA_CHANGED. MEDIA_CHANGED is sent on every call.
        if (thumbnailPaths.contains(fullPath)) {
            Intent broadcast = new Intent("com.zennovia.broadcast.action.THUMB_COMPLETE");
            broadcast.putExtra("notification_path", fullPath);
            broadcast.putExtra("thumbnail_id", thumbnailPath);
            broadcast.putExtra("succeed", thumbnailSucceed);
            sendBroadcast(broadcast);
            thumbnailPaths.remove(fullPath);
        }
        if (gifPaths.contains(fullPath)) {
            notifyGifCompleted(fullPath);
            gifPaths.remove(fullPath);
        }
        onMediaChanged(notificationId, fullPath);
    }

    @Override
    public void onFileModified(String fullPath) {
        // Queues the same 1002 modify message that ACTION_SCAN builds, with the path also in obj.
        // sendPendingNotifications leaves obj unset.
        Bundle b1 = new Bundle();
        b1.putString("full_path", fullPath);
        b1.putLong("timestamp", System.currentTimeMillis());
        b1.putString("action", "modify");
        Message message = messageHandler.obtainMessage();
        message.what = 1002;
        message.setData(b1);
        message.obj = fullPath;
        messageHandler.sendMessage(message);
    }

    @Override
    public void onScanFileComplete(String fullPath, boolean success) {
        // Only registered paths get SCAN_COMPLETE, once per registration, after which the entry is
        // dropped.
        if (fullPath != null && pendingNotifications.contains(fullPath)) {
            Intent broadcast = new Intent("com.zennovia.broadcast.action.SCAN_COMPLETE");
            broadcast.putExtra("notification_path", fullPath);
            broadcast.putExtra("succeed", success);
            sendBroadcast(broadcast);
            pendingNotifications.remove(fullPath);
        }
    }

    @Override
    public void onFilesAdded(int count) {
        // A count of zero sends nothing.
        if (count > 0) {
            onMediaChanged(-1, null);
        }
    }

    @Override
    public void onBeforeScanFile(String fullPath) {
        if (fullPath != null && pendingNotifications.contains(fullPath)) {
            Intent broadcast = new Intent("com.zennovia.broadcast.action.BEFORE_SCAN");
            broadcast.putExtra("notification_path", fullPath);
            sendBroadcast(broadcast);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "onCreate");

        watchDatabase = new ObsDirDataSource(this);
        mediaDatabase = new MediaDataSource(this);
        // An SQLException is only printed, and the service carries on.
        try {
            watchDatabase.open();
            mediaDatabase.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        directoryObservers = new HashMap<>();
        pendingNotifications = new ArrayList<>();
        thumbnailPaths = new ArrayList<>();
        gifPaths = new ArrayList<>();
        // Wrapped so that single get and put calls from different threads are synchronized.
        recentEventTimes = Collections.synchronizedMap(new HashMap<>());

        // Order matters because findWatchDirectory takes the first prefix match. Camera, music and
        // DCIM come first; the media storage dir is added only if none of them contains it.
        watchDirectories = new ArrayList<>();
        File camera = FJSysMedia.getCameraStorageDir();
        if (camera != null) {
            watchDirectories.add(camera.getAbsolutePath());
        }
        File music = FJSysMedia.getPublicStorageDir(Environment.DIRECTORY_MUSIC);
        if (music != null) {
            watchDirectories.add(music.getAbsolutePath());
        }
        File dcim = FJSysMedia.getDCIMStorageDir();
        if (dcim != null) {
            watchDirectories.add(dcim.getAbsolutePath());
        }
        // Photos and videos share the FJCamera directory.
        File photos = FJSysMedia.getMediaStorageDir();
        if (photos != null && (findWatchDirectory(photos) == null)) {
            watchDirectories.add(photos.getAbsolutePath());
        }
        // Same directory as photos. Once photos has been added, findWatchDirectory finds it, so
        // this adds nothing a second time.
        File videos = FJSysMedia.getMediaStorageDir();
        if (videos != null && (findWatchDirectory(videos) == null)) {
            watchDirectories.add(videos.getAbsolutePath());
        }
        // The handler thread must exist before 1004 and 1006 are queued; they run on it in that
        // order.
        startHandlerThread();
        mediaScanner = new MediaScanner(this, mediaDatabase);
        mediaScanner.setCallback(this);
        messageHandler.sendEmptyMessage(1004);
        messageHandler.sendEmptyMessage(1006);
    }

    @Override
    public void onDestroy() {
        mediaScanner.release();
        stopHandlerThread();
        // Runs after the handler thread has been joined, then stops every observer.
        for (DirectoryObserver directoryObserver : directoryObservers.values()) {
            directoryObserver.stopWatching();
        }

        // The database stays open: SQLiteHelper shares it with the rest of the process.
        FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Stopped watching");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered on a sticky restart, is treated like ACTION_START and only
        // logs.
        if (intent == null || ACTION_START.equals(intent.getAction())) {
            FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "start server");
        } else {
            if (ACTION_INITIAL_SCAN.equals(intent.getAction())) {
                // volatile because the initial scan sets it from its own thread.
                if (initialScanRunning) {
                    FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Initial scan already running");
                } else {
                    scheduleAutoScan(0, false);
                }
            } else if (ACTION_ADD_SCAN_NOTIFICATION.equals(intent.getAction())) {
                String scanPath = intent.getStringExtra("notification_path");
                if (scanPath != null) {
                    FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "Add scan notification for " + scanPath);
                    pendingNotifications.add(scanPath);
                    thumbnailPaths.add(scanPath);
                }
                // Read even when no path was given, and applied only when positive.
                int interval = intent.getIntExtra("burst_interval", 0);
                if (interval > 0) {
                    mediaScanner.setBurstInterval(interval);
                }
            } else if (ACTION_CREATE_ANIMATED_GIF.equals(intent.getAction())) {
                String burstGroup = intent.getStringExtra("burst_group");
                if (burstGroup != null) {
                    Bundle b = new Bundle();
                    b.putString("burst_group", burstGroup);
                    // A missing quality becomes 0.
                    b.putInt("quality", intent.getIntExtra("quality", 0));
                    Message m = messageHandler.obtainMessage();
                    m.what = 1007;
                    m.setData(b);
                    messageHandler.sendMessage(m);
                }
            } else if (ACTION_ADD_DIRECTORY.equals(intent.getAction())) {
                String newDir = intent.getStringExtra("watch_dir");
                if (newDir != null) {
                    FJLog.debug(FJLog.DEBUG_MEDIASERVER, TAG, "New directory: " + newDir);
                    Bundle b = new Bundle();
                    // A directory inside an existing watch directory is filed under it. Otherwise
                    // it becomes a watch directory itself, for this run only.
                    String watchDirectory = findWatchDirectory(new File(newDir));
                    if (watchDirectory == null) {
                        b.putString("watch_dir", newDir);
                        watchDirectories.add(newDir);
                    } else {
                        b.putString("watch_dir", watchDirectory);
                    }
                    b.putString("dir_name", newDir);
                    Message m = messageHandler.obtainMessage();
                    m.what = 1000;
                    m.setData(b);
                    messageHandler.sendMessage(m);
                }
            } else if (ACTION_SCAN.equals(intent.getAction())) {
                String fullPath = intent.getStringExtra("full_path");
                String action = intent.getStringExtra("action");
                File file = new File(fullPath);
                // A missing action, or a file that does not exist or is zero bytes long, is not
                // queued.
                if (action != null && file.exists() && file.length() > 0) {
                    Bundle b = new Bundle();
                    b.putString("full_path", fullPath);
                    b.putLong("timestamp", System.currentTimeMillis());
                    b.putString("action", action);
                    Message m = messageHandler.obtainMessage();
                    m.what = 1002;
                    m.setData(b);
                    m.obj = fullPath;
                    messageHandler.sendMessage(m);
                }
            } else if (ACTION_FILESYSTEM_SCAN.equals(intent.getAction())) {
                Message m = messageHandler.obtainMessage(1008); //FILESYSTEM_SCAN
                messageHandler.sendMessage(m);
            }
        }
        // Asks the system to restart the service after it is killed, with a null intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // If the task is removed during the initial scan, the pending flag is set, so the next
        // scanPendingDirectories reads every tree from the file system. commit writes
        // synchronously.
        if (initialScanRunning) {
            SharedPreferences preferences = getSharedPreferences("fjmediaserver", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("media_server_pending", true);
            editor.commit();
        }
        super.onTaskRemoved(intent);
    }
}
