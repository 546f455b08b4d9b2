/*
 * Drives FJMediaServer end to end under Robolectric: it starts the service with its start action,
 * delivers further commands by intent, fires DirectoryObserver events by hand and waits for the
 * broadcasts and database rows that follow. Work on the service's own handler looper is drained
 * with idle, while background work is awaited by polling with waitFor, which also runs the main
 * looper so broadcasts arrive. Each test's received list collects every broadcast of the five
 * actions, and rows are read back through a MediaDataSource opened after start.
 */
package com.zennovia.mediaserver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.FileObserver;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.zennovia.camera.Helpers.SettingsHelper;
import com.zennovia.camera.R;
import com.zennovia.gallerySlider.GallerySliderActivity;
import com.zennovia.media.Camera.Helpers.FJSysMedia;
import com.zennovia.media.DB.Media;
import com.zennovia.media.DB.MediaDataSource;
import com.zennovia.media.DB.ObsDir;
import com.zennovia.media.DB.ObsDirDataSource;
import com.zennovia.media.DB.SQLiteHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static com.zennovia.mediaserver.Scanners.MediaScannerTest.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FJMediaServerTest.ShadowMediaStoreScan.class)
public class FJMediaServerTest {
    /** The MediaStore scan, finishing at once (Robolectric's never calls back). */
    @Implements(MediaScannerConnection.class)
    public static class ShadowMediaStoreScan {
        /**
         * Replaces scanFile for every test in this class.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Each path is reported done with a null Uri inside the same call, so the code waiting
            // on the scan carries on.
            for (String path : paths) callback.onScanCompleted(path, null);
        }
    }

    /**
     * Prefix of every action the service broadcasts; received filters on it and the notified-photo
     * test strips it.
     */
    private static final String BROADCAST = "com.zennovia.broadcast.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private File dcim, camera, fjcamera, music;
    private ServiceController<FJMediaServer> controller;
    private FJMediaServer server;
    private MediaDataSource db;

    @Before
    public void setUp() {
        // Mounted storage, so the external directories below resolve and can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        camera = new File(dcim, "Camera");
        fjcamera = new File(dcim, "FJCamera");
        music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // Only Camera and Music are made here; FJCamera appears when writeImage first writes into
        // it.
        camera.mkdirs();
        music.mkdirs();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"SCAN_PROGRESS", "MEDIA_CHANGED", "THUMB_COMPLETE", "SCAN_COMPLETE", "BEFORE_SCAN"}) {
            filter.addAction(BROADCAST + action);
        }
        // Registered on the application, so broadcasts from the service are recorded for the whole
        // test.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The service is destroyed before the shared database helper is closed.
        controller.destroy();
        SQLiteHelper.getInstance(app).close();
    }

    /** Starts the service as CameraMainActivity does and lets it set up. */
    private void start() throws Exception {
        // Built with the start action and started with id 1; later commands use id 2 on the same
        // controller.
        controller = Robolectric.buildService(FJMediaServer.class, intent(FJMediaServer.ACTION_START)).create().startCommand(0, 1);
        server = controller.get();
        // Runs what the start posted to the server's handler before the test opens its own source.
        idle();
        db = new MediaDataSource(app);
        db.open();
    }

    private Intent intent(String action) {
        return new Intent(app, FJMediaServer.class).setAction(action);
    }

    private void command(Intent intent) {
        // Redelivers to the same running service, then drains its handler.
        controller.withIntent(intent).startCommand(0, 2);
        idle();
    }

    private void idle() {
        // Runs every task queued so far on the looper behind the server's message handler.
        shadowOf(server.messageHandler.getLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 checks 20 ms apart, about 10 s, running the main looper each time so queued
        // broadcasts reach the receiver.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Asserted once more, so a condition still false after the last try fails the test.
        assertTrue(condition.getAsBoolean());
    }

    private List<Intent> received(String action) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : received) if ((BROADCAST + action).equals(i.getAction())) out.add(i);
        return out;
    }

    private Media row(File file) {
        // Rows are keyed by absolute path, as the service stores them.
        return db.getMedia(file.getAbsolutePath());
    }

    @Test
    public void startStoresTheWatchedDirectoriesAndScansTheMediaThere() throws Exception {
        // Both files exist before start, so only the initial scan can find them.
        File a = writeImage(new File(camera, "a.jpg"), 64, 48, 0x336699);
        File b = writeImage(new File(fjcamera, "b.png"), 20, 10, 0x993366);
        start();
        ObsDirDataSource dirs = new ObsDirDataSource(app);
        dirs.open();
        Set<String> stored = new HashSet<>();
        for (ObsDir d : dirs.getAllObsDirs()) stored.add(d.getWatchDir() + " > " + d.getDirectory());
        // Each watch directory is stored against itself, and DCIM also against its Camera and
        // FJCamera subdirectories.
        assertEquals(new HashSet<>(Arrays.asList(camera + " > " + camera, music + " > " + music, dcim + " > " + dcim,
                dcim + " > " + camera, dcim + " > " + fjcamera)), stored);
        // Start alone does not scan: no row yet.
        assertNull(row(a));

        // the first start schedules the initial scan 10 s later
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Runs what the timer posted to the server's handler.
        idle();
        // The initial scan runs off the handler, so its flag is polled.
        waitFor(() -> !server.initialScanRunning);
        assertEquals("image/jpeg", row(a).getMimeType());
        assertEquals("image/png", row(b).getMimeType());
        // The default is true, so reading false shows the pending flag was written as false.
        assertFalse(app.getSharedPreferences("fjmediaserver", 0).getBoolean("media_server_pending", true));
        waitFor(() -> !received("MEDIA_CHANGED").isEmpty() && !received("SCAN_PROGRESS").isEmpty());
    }

    @Test
    public void aNotifiedPhotoIsScannedWithItsThumbnailAndBroadcast() throws Exception {
        start();
        // Written after start, so only the notification and the event below bring it in.
        File photo = writeImage(new File(fjcamera, "FJIMG_1.jpg"), 64, 48, 0x336699);
        // what the camera does after a capture, then the inotify event of the write
        FJSysMedia.addMediaServerNotification(app, photo.getAbsolutePath(), 0);
        // addMediaServerNotification started the service with an intent; it is handed on here as a
        // command.
        command(shadowOf(app).getNextStartedService());
        // An observer watching DCIM for the FJCamera directory reports the finished write.
        new DirectoryObserver(dcim.getPath(), fjcamera.getPath(), server.messageHandler).onEvent(FileObserver.CLOSE_WRITE, photo.getName());
        waitFor(() -> !received("MEDIA_CHANGED").isEmpty());

        List<String> actions = new ArrayList<>();
        for (Intent i : received) {
            actions.add(i.getAction().substring(BROADCAST.length()));
            // Each broadcast carries the photo's path.
            assertEquals(photo.getAbsolutePath(), i.getStringExtra("notification_path"));
        }
        // The notified photo gets its scan broadcasts first, then its thumbnail, then the media
        // change.
        assertEquals(Arrays.asList("BEFORE_SCAN", "SCAN_COMPLETE", "THUMB_COMPLETE", "MEDIA_CHANGED"), actions);
        Media media = row(photo);
        // The broadcast thumbnail id is the one stored on the row, and it names a real file.
        assertEquals(media.getThumbnailId(), received("THUMB_COMPLETE").get(0).getStringExtra("thumbnail_id"));
        assertTrue(new File(media.getThumbnailId()).isFile());
        // stored as this app's, so it is the last media the camera preview shows
        assertEquals(media, db.getLastMedia("image"));
        // clearing the thumbnails keeps their folder out of the galleries
        FJSysMedia.deleteMediaThumbnails();
        assertFalse(new File(media.getThumbnailId()).exists());
        assertTrue(new File(FJSysMedia.getMediaThumbnailsStorageDir(), ".nomedia").exists());
    }

    @Test
    public void fileEventsScanNewFilesAndDropDeletedOnes() throws Exception {
        start();
        File photo = writeImage(new File(camera, "c.jpg"), 64, 48, 0x336699);
        // Watch directory and observed directory are both Camera here.
        DirectoryObserver observer = new DirectoryObserver(camera.getPath(), camera.getPath(), server.messageHandler);
        observer.onEvent(FileObserver.CLOSE_WRITE, photo.getName());
        waitFor(() -> !received("MEDIA_CHANGED").isEmpty());
        assertEquals(photo.getAbsolutePath(), received("MEDIA_CHANGED").get(0).getStringExtra("notification_path"));
        // The library is the name of the file's directory.
        assertEquals("Camera", row(photo).getLibrary());
        // not notified by the camera: no scan broadcasts for it
        assertTrue(received("SCAN_COMPLETE").isEmpty());

        assertTrue(photo.delete());
        // The file is gone before the event, as after a real delete.
        observer.onEvent(FileObserver.DELETE, photo.getName());
        idle();
        // One idle of the handler is enough to drop the row.
        assertNull(row(photo));
        // The deletion is broadcast as a second media change.
        waitFor(() -> received("MEDIA_CHANGED").size() == 2);
    }

    /**
     * The device's decode from Android 9 on: an animated GIF becomes an AnimatedImageDrawable
     * (Robolectric's stays a BitmapDrawable).
     */
    @Implements(Drawable.class)
    public static class ShadowAnimatedGifDecode extends ShadowDrawable {
        @Implementation
        protected static Drawable createFromPath(String path) {
            // Any path decodes to an empty animated drawable while this shadow is active.
            return new AnimatedImageDrawable();
        }
    }

    @Test
    @Config(shadows = ShadowAnimatedGifDecode.class)
    public void theSlidersMakeGifOnABurstStoresTheGifAndCompletesTheNotification() throws Exception {
        start();
        File burst = new File(fjcamera, "BURST_1");
        DirectoryObserver observer = new DirectoryObserver(dcim.getPath(), burst.getPath(), server.messageHandler);
        for (int i = 1; i <= 3; i++) {
            // Three 640 x 480 frames of different grey levels, each notified with 150 and then
            // reported as written.
            File frame = writeImage(new File(burst, "FJIMG_1_" + i + ".jpg"), 640, 480, 0x111111 * i);
            FJSysMedia.addMediaServerNotification(app, frame.getAbsolutePath(), 150);
            command(shadowOf(app).getNextStartedService());
            observer.onEvent(FileObserver.CLOSE_WRITE, frame.getName());
        }
        idle();
        // The 150 given with each frame's notification is stored as the burst row's video bitrate.
        assertEquals(150, row(burst).getVideoBitrate());

        // the slider's "make GIF" on the burst, at the high quality (frames of 640 x 480 are not scaled)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SettingsHelper.GIF_QUALITY, "2").commit();
        // The slider opens on the burst row by its id.
        GallerySliderActivity slider = Robolectric.buildActivity(GallerySliderActivity.class,
                new Intent(app, GallerySliderActivity.class).putExtra("imageID", row(burst).getId())).setup().get();
        // Waits until the pager has its adapter before the menu click.
        waitFor(() -> ((ViewPager) slider.findViewById(R.id.pager)).getAdapter() != null);
        shadowOf(slider).clickMenuItem(R.id.action_slider_create_gif);
        // The click started the service with the GIF request; it is delivered here.
        command(shadowOf(app).getNextStartedService());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Done when exactly one notification shows the completion title.
        waitFor(() -> nm.getActiveNotifications().length == 1 && "Animated GIF completed".equals(
                nm.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TITLE)));
        // Robolectric keeps the builder's own Notification, so the title shows while the GIF's scan task
        // is still setting the intent: let AsyncTask's serial executor finish that task
        CompletableFuture.runAsync(() -> { }, AsyncTask::execute).get();

        // The GIF is written into FJCamera beside the burst folder.
        File gif = fjcamera.listFiles((dir, name) -> name.endsWith(".gif"))[0];
        assertEquals("GIF89a", new String(Files.readAllBytes(gif.toPath()), 0, 6, "US-ASCII"));
        // Tapping the notification opens the slider on the GIF's own row.
        Intent open = shadowOf(nm.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        assertEquals("com.zennovia.gallerySlider.GallerySliderActivity", open.getComponent().getClassName());
        assertEquals(row(gif).getId(), open.getLongExtra("imageID", -1));
        assertEquals("image/gif", row(gif).getMimeType());
        assertEquals(640, row(gif).getWidth());
        assertTrue(new File(row(gif).getThumbnailId()).isFile());
    }

    @Test
    public void aGifRequestForABurstWithoutARowBuildsNothing() throws Exception {
        start();
        // No row exists for BURST_9, so no GIF is built and no notification is posted.
        command(intent(FJMediaServer.ACTION_CREATE_ANIMATED_GIF).putExtra("burst_group", "BURST_9"));
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void scanFilesystemScanAndAddDirectoryCommands() throws Exception {
        start();
        File empty = new File(camera, "empty.jpg");
        assertTrue(empty.createNewFile());
        File photo = writeImage(new File(camera, "d.jpg"), 64, 48, 0x336699);
        // Modify scans of an empty file, a missing one and a real photo, each sent as its own
        // command.
        for (File f : new File[]{empty, new File(camera, "missing.jpg"), photo}) {
            command(intent(FJMediaServer.ACTION_SCAN).putExtra("full_path", f.getPath()).putExtra("action", "modify"));
        }
        waitFor(() -> row(photo) != null);
        // By the time the photo's row exists, the empty file still has none.
        assertNull(row(empty));

        // a file that came without an event is found by the filesystem scan
        File late = writeImage(new File(camera, "e.png"), 20, 10, 0x993366);
        command(intent(FJMediaServer.ACTION_FILESYSTEM_SCAN));
        waitFor(() -> row(late) != null);

        File trips = new File(Environment.getExternalStorageDirectory(), "Pictures/Trips");
        assertTrue(trips.mkdirs());
        command(intent(FJMediaServer.ACTION_ADD_DIRECTORY).putExtra("watch_dir", trips.getPath()));
        // Added to the server's in-memory watch list and stored as an observed directory of
        // itself.
        assertTrue(server.watchDirectories.contains(trips.getPath()));
        ObsDirDataSource dirs = new ObsDirDataSource(app);
        dirs.open();
        assertEquals(trips.getPath(), dirs.getObsDirs(trips.getPath()).get(0).getDirectory());
    }
}
