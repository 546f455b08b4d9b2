/*
 * Drives the gallery grid end to end over fixture media. Three files across two days give five
 * grid entries, each day's header followed by its items newest first. The test checks the header
 * and duration texts and opens the slider from an item. It then deletes a two-item selection and
 * the last item, checking files, thumbnails and rows, and that a day left empty loses its header.
 */
package com.zennovia.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zennovia.camera.R;
import com.zennovia.gallerySlider.GallerySliderActivity;
import com.zennovia.gallerySlider.GallerySliderViewPager;
import com.zennovia.media.DB.Media;
import com.zennovia.media.DB.SQLiteHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.zennovia.gallery.GalleryFixture.await;
import static com.zennovia.gallery.GalleryFixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    /**
     * Milliseconds in a day; the old photo is dated three of them back, so it falls under its own
     * dated header.
     */
    private static final long DAY = 86_400_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private GalleryFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new GalleryFixture();
    }

    @After
    public void tearDown() {
        // Closes the shared SQLiteHelper instance the fixture's data source used; the next test
        // makes a new fixture.
        SQLiteHelper.getInstance(context).close();
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that isn't laid out, so callers
     * settle the main looper before reading a cell.
     */
    private static View cell(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView grid, int position, int id) {
        return ((TextView) cell(grid, position).findViewById(id)).getText().toString();
    }

    @Test
    public void listsDaysOpensTheSliderAndDeletesTheSelection() throws Exception {
        long now = System.currentTimeMillis();
        // the framework's clock (DateUtils.isToday) starts near 1970 under Robolectric
        SystemClock.setCurrentTimeMillis(now);
        Media photo = fx.add("p.jpg", "image/jpeg", now);
        Media video = fx.newMedia(fx.dir, "v.mp4", "video/mp4", now - 1);
        // 75,000,000 µs is 75 s, shown below as "01:15".
        video.setVideoDuration(75_000_000L);
        video = fx.save(video);
        Media old = fx.add("o.jpg", "image/jpeg", now - 3 * DAY);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.gallery_grid);
        // The five entries are today's header, the photo, the video (one millisecond older, so
        // after the photo), the old day's header and the old photo.
        await(() -> grid.getAdapter().getItemCount() == 5);
        settle();
        assertEquals(context.getString(R.string.date_today), text(grid, 0, R.id.media_cardview_header));
        assertEquals("01:15", text(grid, 2, R.id.media_text_info));
        assertTrue(text(grid, 3, R.id.media_cardview_header)
                .startsWith(new SimpleDateFormat("EEEE, MMM d", Locale.getDefault()).format(new Date(old.getDatetime()))));

        // Position 4 is the old photo; the slider built from the started intent must open on that
        // same media.
        cell(grid, 4).performClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GallerySliderActivity.class.getName(), open.getComponent().getClassName());
        GallerySliderActivity slider = Robolectric.buildActivity(GallerySliderActivity.class, open).setup().get();
        settle();
        assertEquals(old, ((GallerySliderViewPager) slider.findViewById(R.id.pager)).getCurrentMedia());

        // The long-click starts a selection on the photo and the click adds the video. Delete then
        // removes both, with their thumbnails and rows.
        cell(grid, 1).performLongClick();
        cell(grid, 2).performClick();
        shadowOf(gallery).clickMenuItem(R.id.action_gallery_delete);
        for (Media gone : new Media[]{photo, video}) {
            assertFalse(new File(gone.getFilename()).exists());
            assertFalse(new File(gone.getThumbnailId()).exists());
            assertNull(fx.db.getMedia(gone.getFilename()));
        }
        assertTrue(new File(old.getFilename()).exists());
        // Two entries remain, the old day's header and its photo, so today's header went with its
        // last items.
        assertEquals(2, grid.getAdapter().getItemCount());
        // the last day's header goes with its last item too
        settle();
        cell(grid, 1).performLongClick();
        shadowOf(gallery).clickMenuItem(R.id.action_gallery_delete);
        assertEquals(0, grid.getAdapter().getItemCount());
        // Finishing after the deletes reports RESULT_OK.
        gallery.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
    }
}
