package com.zennovia.gallery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.zennovia.media.Camera.Helpers.FJSysMedia;
import com.zennovia.media.DB.Media;
import com.zennovia.media.DB.MediaDataSource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test data for the gallery screens: real 40x30 JPEG files with thumbnails in DCIM/FJCamera and
 * their media rows, as the media server stores them.
 */
public class GalleryFixture {
    public final MediaDataSource db;
    public final File dir;
    public final MediaStoreStandIn mediaStore;

    public GalleryFixture() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screens' AsyncTasks run in place; their results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = new MediaDataSource(RuntimeEnvironment.getApplication());
        db.open();
        dir = FJSysMedia.getMediaStorageDir();
        mediaStore = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
    }

    /** Writes the file and its thumbnail and returns the row to store (not stored yet). */
    public Media newMedia(File folder, String name, String mime, long datetime) throws Exception {
        File file = writeJpeg(new File(folder, name));
        File thumb = writeJpeg(new File(FJSysMedia.getMediaThumbnailsStorageDir(), name + ".thumb"));
        Media m = new Media();
        m.setName(name);
        m.setFilename(file.getAbsolutePath());
        m.setMimeType(mime);
        m.setDatetime(datetime);
        m.setWidth(40);
        m.setHeight(30);
        m.setFileSize(file.length());
        m.setLibrary(FJSysMedia.FJCAMERA_MEDIA_DIR);
        m.setThumbnailId(thumb.getAbsolutePath());
        mediaStore.paths.add(file.getAbsolutePath());
        return m;
    }

    public Media save(Media m) {
        db.createMedia(m);
        return db.getMedia(m.getFilename());
    }

    public Media add(String name, String mime, long datetime) throws Exception {
        return save(newMedia(dir, name, mime, datetime));
    }

    /** A burst folder with its frames and the group row, as MediaScanner makes them. */
    public Media addBurst(String name, int frames, long datetime) throws Exception {
        File folder = new File(dir, name);
        for (int i = 1; i <= frames; i++) {
            Media frame = newMedia(folder, "FJIMG_" + i + ".jpg", "image/jpeg", datetime - i);
            frame.setBurstGroup(name);
            save(frame);
        }
        Media group = newMedia(folder, "cover.jpg", "image/burst", datetime);
        group.setName(name);
        group.setFilename(folder.getAbsolutePath());
        return save(group);
    }

    public static File writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Runs what the main looper has due, frames included. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Settles until the condition holds, for work done on other threads; fails after 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Stands in for the device's MediaStore, which has scanned every file the fixture writes: a
     * file's id is its place in paths plus one. Deletes are recorded.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        public final List<String> paths = new ArrayList<>();
        public final List<Uri> deleted = new CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (paths.contains(args[0])) {
                cursor.addRow(new Object[]{paths.indexOf(args[0]) + 1});
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deleted.add(uri);
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
