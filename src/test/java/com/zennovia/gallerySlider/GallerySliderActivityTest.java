package com.zennovia.gallerySlider;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zennovia.camera.R;
import com.zennovia.gallery.GalleryFixture;
import com.zennovia.media.Camera.Helpers.FJSysMedia;
import com.zennovia.media.DB.Media;
import com.zennovia.media.DB.SQLiteHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import static com.zennovia.gallery.GalleryFixture.await;
import static com.zennovia.gallery.GalleryFixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GallerySliderActivityTest {
    /**
     * Fixed capture time in milliseconds, so the info dialog's date is reproducible and media are
     * ordered by small offsets from it.
     */
    private static final long T = 1_600_000_000_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private GalleryFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new GalleryFixture();
    }

    @After
    public void tearDown() {
        SQLiteHelper.getInstance(context).close();
    }

    /**
     * Builds the activity through setup, then runs the main looper's due work, so pager, title and
     * menus are in place before the caller asserts.
     */
    private static GallerySliderActivity open(Intent intent) {
        GallerySliderActivity activity = Robolectric.buildActivity(GallerySliderActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** The extras the camera's last-capture thumbnail sends. */
    private Intent cameraIntent(Media media) {
        // Targets the stored row's id in the FJCamera library, with secureModeDatetime set to 0.
        return new Intent(context, GallerySliderActivity.class).putExtra("library", "FJCamera")
                .putExtra("imageID", media.getId()).putExtra("secureModeDatetime", 0L);
    }

    private static String title(GallerySliderActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /**
     * Reads visibility from the toolbar's menu; an id missing from that menu makes findItem return
     * null and the call throw.
     */
    private static boolean menuVisible(GallerySliderActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    private Uri mediaUri(Media media) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                fx.mediaStore.paths.indexOf(media.getFilename()) + 1);
    }

    private void assertGone(Media media) {
        assertFalse(new File(media.getFilename()).exists());
        assertFalse(new File(media.getThumbnailId()).exists());
        assertNull(fx.db.getMedia(media.getFilename()));
        assertTrue(fx.mediaStore.deleted.contains(mediaUri(media)));
    }

    @Test
    public void opensOnTheStoredPhotoAndPagesThroughTheLibrary() throws Exception {
        Media a = fx.add("a.jpg", "image/jpeg", T - 3000);
        Media b = fx.add("b.jpg", "image/jpeg", T - 2000);
        fx.add("c.jpg", "image/jpeg", T - 1000);
        GallerySliderActivity slider = open(cameraIntent(b));
        // b is the middle of three by time, so it opens as "2 / 3"; index 2 holds the oldest, a,
        // so the pager runs newest first.
        assertEquals(b, slider.pager.getCurrentMedia());
        assertEquals("2 / 3", title(slider));
        slider.pager.setCurrentItem(2, false);
        settle();
        assertEquals(a, slider.pager.getCurrentMedia());
        assertEquals("3 / 3", title(slider));
        // the thumbnail strip moves the pager too
        RecyclerView thumbs = (RecyclerView) slider.findViewById(R.id.thumbs);
        assertEquals(3, thumbs.getAdapter().getItemCount());
        // Clicking the first thumbnail moves the pager to index 0, the newest photo, c.
        thumbs.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        assertEquals("1 / 3", title(slider));
    }

    @Test
    public void deleteIsUndoneOrCommittedAfterTheDelayOrOnLeaving() throws Exception {
        Media a = fx.add("a.jpg", "image/jpeg", T - 3000);
        Media b = fx.add("b.jpg", "image/jpeg", T - 2000);
        Media c = fx.add("c.jpg", "image/jpeg", T - 1000);
        GallerySliderActivity slider = open(cameraIntent(b));
        // The first delete only hides b: the pager drops to two pages while the file stays, until
        // the snackbar's undo puts b back in its place.
        shadowOf(slider).clickMenuItem(R.id.action_slider_delete);
        assertEquals(2, slider.pager.getAdapter().getCount());
        slider.snackbar.getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        settle();
        assertEquals(3, slider.pager.getAdapter().getCount());
        assertEquals(b, slider.pager.getCurrentMedia());
        assertTrue(new File(b.getFilename()).exists());

        shadowOf(slider).clickMenuItem(R.id.action_slider_delete);
        await(() -> fx.mediaStore.deleted.contains(mediaUri(b)));
        assertGone(b);
        assertEquals(a, slider.pager.getCurrentMedia());
        // This delete is followed at once by finish, and a is already gone afterwards, so leaving
        // commits a pending delete without the delay; c stays.
        shadowOf(slider).clickMenuItem(R.id.action_slider_delete);
        slider.finish();
        assertGone(a);
        assertTrue(new File(c.getFilename()).exists());
        assertEquals(Activity.RESULT_OK, shadowOf(slider).getResultCode());
    }

    @Test
    public void sharesTheContentUriAndShowsDateSizeAndExif() throws Exception {
        Media photo = fx.add("p.jpg", "image/jpeg", T);
        // Writes EXIF tags into the fixture JPEG before the slider opens, so the info dialog reads
        // them from the file.
        ExifInterface exif = new ExifInterface(photo.getFilename());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Acme");
        exif.setAttribute(ExifInterface.TAG_MODEL, "X1");
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
        exif.saveAttributes();
        GallerySliderActivity slider = open(cameraIntent(photo));

        shadowOf(slider).clickMenuItem(R.id.action_slider_share);
        Intent chooser = shadowOf(slider).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(mediaUri(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The dialog's first line is the capture date. The others hold the 40x30 size, make and
        // model joined by two spaces, and aperture and ISO as "f/2.8 - ISO200".
        shadowOf(slider).clickMenuItem(R.id.action_slider_information);
        Dialog info = slider.infoDialog;
        assertTrue(info.isShowing());
        assertEquals(new SimpleDateFormat("d MMMM, yyyy", Locale.getDefault()).format(new Date(T)),
                ((TextView) info.findViewById(R.id.media_info_txt1)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.media_info_txt4)).getText().toString().contains("40x30"));
        assertEquals("Acme  X1", ((TextView) info.findViewById(R.id.media_info_txt5)).getText().toString());
        assertEquals("f/2.8 - ISO200", ((TextView) info.findViewById(R.id.media_info_txt6)).getText().toString());
    }

    @Test
    public void burstOffersAGifPagesItsFramesAndExtractsOne() throws Exception {
        fx.add("a.jpg", "image/jpeg", T - 5000);
        // The group is dated T, newer than a.jpg, so it opens at page 0.
        Media group = fx.addBurst("BURST_1", 3, T);
        GallerySliderActivity slider = open(cameraIntent(group));
        assertEquals(group, slider.pager.getCurrentMedia());
        // The GIF item shows on the group page while the extract item is hidden; on page 1, the
        // older a.jpg, the GIF item goes away.
        assertTrue(menuVisible(slider, R.id.action_slider_create_gif));
        assertFalse(menuVisible(slider, R.id.action_slider_burst_extract));
        slider.pager.setCurrentItem(1, false);
        settle();
        assertFalse(menuVisible(slider, R.id.action_slider_create_gif));

        slider.pager.setCurrentItem(0, false);
        settle();
        // Clicking the burst view starts a second slider, replayed here from its intent, that
        // pages the group's three frames under a "Burst" title.
        slider.pager.getCurrentView().findViewById(R.id.burstView).performClick();
        GallerySliderActivity burst = open(shadowOf(slider).getNextStartedActivity());
        assertEquals("Burst 1 / 3", title(burst));
        assertTrue(menuVisible(burst, R.id.action_slider_burst_extract));
        burst.pager.setCurrentItem(1, false);
        settle();
        assertEquals("Burst 2 / 3", title(burst));

        // Frames are dated T−1, T−2 and T−3, so newest first puts FJIMG_2.jpg at index 1.
        Media frame = burst.pager.getCurrentMedia();
        assertEquals("FJIMG_2.jpg", frame.getName());
        // Confirming the dialog exports the frame into the media folder under its own name. The
        // test waits for the done toast, then compares sizes with the source.
        shadowOf(burst).clickMenuItem(R.id.action_slider_burst_extract);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File out = new File(FJSysMedia.getMediaStorageDir(), frame.getName());
        await(() -> context.getString(R.string.gallery_export_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(new File(frame.getFilename()).length(), out.length());
    }

    @Test
    public void playHandsTheVideoToAPlayerThroughTheFileProvider() throws Exception {
        // the FileProvider keeps the storage roots it read first, and each test has its own storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Media video = fx.add("v.mp4", "video/mp4", T);
        GallerySliderActivity slider = open(cameraIntent(video));
        // Play starts ACTION_VIEW with a Uri under the app's FileProvider authority plus a read
        // grant, so the receiving player can open that Uri.
        slider.pager.getCurrentView().findViewById(R.id.playVideo).performClick();
        Intent view = shadowOf(slider).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals("com.zennovia.camera.files", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the content Uri through the resolver returns the file's display name and size,
        // matching the stored row.
        try (Cursor file = context.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("v.mp4", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(video.getFileSize(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void deletingABurstTakesItsFolderFramesAndRows() throws Exception {
        Media group = fx.addBurst("BURST_1", 3, T);
        GallerySliderActivity slider = open(cameraIntent(group));
        // Deleting the group and leaving removes the folder and the group row, and the lookup by
        // "BURST_1" afterwards finds no rows.
        shadowOf(slider).clickMenuItem(R.id.action_slider_delete);
        slider.finish();
        assertFalse(new File(group.getFilename()).exists());
        assertNull(fx.db.getMedia(group.getFilename()));
        assertTrue(fx.db.getMedia("BURST_1", "image/burst", null, false).isEmpty());
    }

    /**
     * A down and an up at (50, 50), 20 ms apart, make one tap; two such taps 100 ms apart make a
     * double tap.
     */
    private static void tap(TouchImageView view, long time) {
        view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    @Test
    public void doubleTapZoomsUpToTheMaxAndThePagerLeavesDragsToAZoomedImage() {
        TouchImageView image = new TouchImageView(context);
        image.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        image.layout(0, 0, 200, 200);
        GallerySliderViewPager pager = new GallerySliderViewPager(context);
        long t = SystemClock.uptimeMillis();
        // The first double tap zooms. canScroll then reports that the zoomed image can scroll by
        // dx 10 at (50, 50), so the pager leaves the drag to it.
        tap(image, t);
        tap(image, t + 100);
        assertTrue(image.isZoomed());
        assertTrue(pager.canScroll(image, false, 10, 50, 50));
        // These taps come 900 ms after the last pair and form a new double tap, which zooms back
        // out; unzoomed, the image no longer claims the drag.
        tap(image, t + 1000);
        tap(image, t + 1100);
        assertFalse(image.isZoomed());
        assertFalse(pager.canScroll(image, false, 10, 50, 50));
        // With the max zoom at 1, a double tap has no room to zoom, so the image stays unzoomed.
        image.setMaxZoom(1f);
        tap(image, t + 2000);
        tap(image, t + 2100);
        assertFalse(image.isZoomed());
    }
}
