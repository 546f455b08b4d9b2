/*
 * Exercises the media table through MediaDataSource on a Robolectric database: the filters of
 * getMedia, updates keyed by filename with the thumbnail files they touch, and several sources on
 * one context. Each test opens its own source in setUp and stores rows through add, whose dates
 * set the newest-first order the queries are checked against.
 */
package com.zennovia.media.DB;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaDataSourceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MediaDataSource db;

    @Before
    public void setUp() throws Exception {
        db = new MediaDataSource(context);
        db.open();
    }

    @After
    public void tearDown() {
        db.close();
        // The helper from getInstance is closed as well, after this test's own source.
        SQLiteHelper.getInstance(context).close();
    }

    /**
     * Builds a row whose name is the last path segment, such as a.jpg from /d/Camera/a.jpg, stores
     * it at once and returns it so a test can change fields and store it again.
     */
    private Media add(String filename, String mime, String burstGroup, String library, long datetime) {
        Media m = new Media();
        m.setFilename(filename);
        m.setName(new File(filename).getName());
        m.setMimeType(mime);
        m.setBurstGroup(burstGroup);
        m.setLibrary(library);
        m.setDatetime(datetime);
        db.createMedia(m);
        return m;
    }

    /**
     * Keeps the query's order, so each assertion on names also checks sorting.
     */
    private static List<String> names(List<Media> medias) {
        List<String> names = new ArrayList<>();
        for (Media m : medias) names.add(m.getName());
        return names;
    }

    @Test
    public void getMediaFiltersByLibraryTypeBurstGroupAndDate() {
        // Six rows: two plain Camera files, a burst folder row with two frames in its group, and
        // an mp3 with no library.
        add("/d/Camera/a.jpg", "image/jpeg", null, "Camera", 1000);
        add("/d/Camera/b.mp4", "video/mp4", null, "Camera", 2000);
        add("/d/FJCamera/BURST_1", "image/burst", null, "FJCamera", 3000);
        add("/d/FJCamera/BURST_1/x_1.jpg", "image/jpeg", "BURST_1", "FJCamera", 3001);
        add("/d/FJCamera/BURST_1/x_2.jpg", "image/jpeg", "BURST_1", "FJCamera", 3002);
        add("/m/s.mp3", "audio/mpeg", null, null, 4000);

        // image and video rows, burst groups but not their frames, newest first
        assertEquals(Arrays.asList("BURST_1", "b.mp4", "a.jpg"), names(db.getMedia()));
        assertEquals(names(db.getMedia()), names(db.getMedia(null, null, null, true)));
        // A third argument of 1 leaves only the burst-group row of those three.
        assertEquals(Arrays.asList("BURST_1"), names(db.getMedia(null, null, 1, true)));
        // the library is a prefix; a type of "image" or "video" keeps that kind only
        assertEquals(Arrays.asList("a.jpg"), names(db.getMedia("Cam", "image", null, false)));
        // With a video type and 0 as the third argument only the mp4 row remains; the mp3 without
        // a library is in none of these lists.
        assertEquals(Arrays.asList("b.mp4"), names(db.getMedia(null, "video", 0, false)));
        // a burst type makes the library a burst group
        assertEquals(Arrays.asList("x_1.jpg", "x_2.jpg"), names(db.getMedia("BURST_1", "image/burst", null, false)));
        // secure mode keeps only what was taken from its start on
        assertEquals(Arrays.asList("BURST_1", "b.mp4"), names(db.getMedia(null, null, null, true, 2000)));
    }

    @Test
    public void aClosedSourceLeavesTheSharedDatabaseToTheOthersAndCanOpenAgain() throws Exception {
        add("/d/Camera/a.jpg", "image/jpeg", null, "Camera", 1000);
        MediaDataSource other = new MediaDataSource(context);
        other.open();
        other.close();
        // db still reads after the other source closed, so closing one source does not close the
        // database db uses.
        assertEquals(1, db.getMedia().size());
        other.open();
        assertEquals(1, other.getMedia().size());
        other.close();
    }

    @Test
    public void createMediaUpdatesTheRowOfTheSameFilename() throws Exception {
        // A real temporary file is set as the thumbnail so that its deletion can be checked.
        File thumb = File.createTempFile("thumb", ".jpg");
        Media m = add("/d/Camera/a.jpg", "image/jpeg", null, "Camera", 1000);
        m.setCameraApp("zennovia");
        m.setGpsLatitude(-33.9);
        m.setThumbnailId(thumb.getPath());
        // Stored again under the same filename, so the row is updated with the app, latitude and
        // thumbnail.
        db.createMedia(m);

        Media again = new Media();
        again.setFilename(m.getFilename());
        again.setName("a.jpg");
        again.setMimeType("image/png");
        // A second object with only filename, name and MIME type set, stored under that filename.
        db.createMedia(again);

        Media row = db.getMedia(m.getFilename());
        assertEquals("image/png", row.getMimeType());
        // unset fields keep their stored values; the old thumbnail file is deleted
        assertEquals(-33.9, row.getGpsLatitude(), 1e-9);
        assertEquals(1000, row.getDatetime());
        assertFalse(thumb.exists());
        // only rows of this app count as the last media
        assertEquals(row, db.getLastMedia("image"));
        // b.jpg is newer at 2000 but has no camera app set, so row, dated 1000, stays the last
        // media.
        add("/d/Camera/b.jpg", "image/jpeg", null, "Camera", 2000);
        assertEquals(row, db.getLastMedia("image"));

        assertEquals(1, db.deleteMedia(m.getFilename()));
        assertNull(db.getMedia(m.getFilename()));
        // With its one row of this app gone, there is no last media left.
        assertNull(db.getLastMedia("image"));
    }

    @Test
    public void anUpdateKeepsTheSameThumbnailAndClearsADeletedOne() throws Exception {
        File thumb = File.createTempFile("thumb", ".jpg");
        Media m = add("/d/Camera/a.jpg", "image/jpeg", null, "Camera", 1000);
        m.setThumbnailId(thumb.getPath());
        // The same thumbnail path stored twice: an update that keeps the thumbnail leaves its file
        // in place.
        db.createMedia(m);
        db.createMedia(m);
        assertTrue(thumb.exists());

        // stored again without a thumbnail: its file is deleted and the row waits for a new one
        add("/d/Camera/a.jpg", "image/jpeg", null, "Camera", 1000);
        assertFalse(thumb.exists());
        assertNull(db.getMedia(m.getFilename()).getThumbnailId());
        // The null thumbnail puts the row on the list of media awaiting one.
        assertEquals(Arrays.asList("a.jpg"), names(db.getMediaWithoutThumbnail()));
    }
}
