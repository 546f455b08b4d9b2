/*
 * Shows a swipeable full-screen slider over media rows read from a MediaDataSource, with a
 * horizontal thumbnail strip, a toolbar menu for info, share, delete, export and animated-GIF
 * creation, and a detail dialog that can reverse-geocode a photo's location. LoadMediaTask reads
 * the rows off the UI thread and then installs the pager and thumbnail adapters; it runs again on
 * every resume, on a media-change broadcast, when the gallery returns with RESULT_OK and on undo.
 * Deleting has two phases: the page leaves the pager at once, but the file and its row are removed
 * only when a Timer task fires or a commit forces it. The undoTask field, guarded by the
 * activity's monitor, decides whether the undo action or the timer wins, and deleteCurrent commits
 * any earlier delete first, so only one delete is pending at a time.
 */
package com.zennovia.gallerySlider;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.common.util.NumberFormatter;
import com.zennovia.camera.Helpers.SettingsHelper;
import com.zennovia.camera.R;
import com.zennovia.gallery.GalleryActivity;
import com.zennovia.gallery.GalleryUtils;
import com.zennovia.media.Camera.Helpers.FJSysMedia;
import com.zennovia.media.DB.Media;
import com.zennovia.media.DB.MediaDataSource;
import com.zennovia.mediaserver.FJMediaServer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Also acts as the pager's page-change listener; applyLoadedMedia removes and re-adds it on each
 * load so it is registered only once.
 */
public class GallerySliderActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    /**
     * Used as the view id looked up inside each thumbnail item to find the image whose selected
     * state marks the current page.
     */
    static int THUMB_SELECTED_KEY = 99999;
    static int TAG_KEY_DATA = 99998;
    static int TAG_KEY_POSITION = 99997;
    static String TAG = GallerySliderActivity.class.getSimpleName();
    MediaDataSource mediaDatabase;
    ArrayList<Media> mediaList;
    private Handler mainHandler;
    private Long selectedImageId;
    boolean isBurst;
    /**
     * Index of the current page when its media is a burst, otherwise -1; read and written only in
     * synchronized methods, and it controls whether the create-GIF menu item is visible.
     */
    private int burstPosition;
    /**
     * Held weakly so a slow geocode result cannot keep a closed dialog's view alive; each new
     * ReverseGeocodeTask replaces it, so only the latest dialog's address view is updated.
     */
    private WeakReference<TextView> addressViewRef;
    String parentActivity;
    /**
     * True while the toolbar and thumbnail strip are slid off screen; kept across configuration
     * changes through the retained bundle.
     */
    private boolean menusHidden;
    /**
     * Set once a delete has really been finalized; finish() turns it into RESULT_OK so the caller
     * knows to refresh.
     */
    private boolean deleteHappened;
    /**
     * One timer thread for the whole activity, created in onCreate and cancelled in onDestroy; it
     * runs the delayed delete tasks.
     */
    private Timer timer;
    /**
     * The single scheduled delete task, or null; cancelUndo and PendingDeleteTask both change it
     * only while holding the activity's monitor, which is how the undo click and the timer avoid
     * both acting.
     */
    private TimerTask undoTask;
    Snackbar snackbar;
    Dialog infoDialog;
    /**
     * The onCreate saved state, passed to every onResume load so a recreated activity reselects by
     * the retained id instead of the intent's imageID.
     */
    private Bundle initialState;
    /**
     * Bundle from onRetainCustomNonConfigurationInstance of the previous instance; its
     * ImageSelectedID is used when initialState is non-null.
     */
    private Bundle retainedState;
    GallerySliderViewPager pager;
    /**
     * When true, the idle-scroll handler leaves the thumbnail selection as it is.
     */
    boolean dragging;
    /**
     * Media removed from the pager but not yet from disk or the database; finalizeDelete consumes
     * it and the undo click restores it.
     */
    Media pendingDeleteMedia;


    /**
     * Registered in onResume and unregistered in onPause, so change broadcasts are handled only
     * while the activity is in the foreground.
     */
    private BroadcastReceiver mediaReceiver = new MediaChangeReceiver(this);

    private synchronized void updateBurstPosition(int newPosition, boolean invalidate) {
        // Any out-of-range index, including -1 after deleting the only item, clears the burst
        // position and skips menu invalidation.
        if (mediaList.isEmpty() || newPosition < 0 || newPosition >= mediaList.size()) {
            burstPosition = -1;
            return;
        }
        Media media = mediaList.get(newPosition);
        if (media != null) {
            // Mime types ending in "burst" mark burst groups; for example position 3 on an
            // "image/burst" row sets burstPosition to 3, any other type gives -1.
            burstPosition = media.getMimeType().endsWith("burst") ? newPosition : -1;
            // Callers pass false when they invalidate the menu themselves afterwards, as
            // applyLoadedMedia does.
            if (invalidate) {
                invalidateOptionsMenu();
            }
        }
    }

    private void showDeleteSnackbar(final Media media) {
        // Dismisses an older delete notice so only the snackbar for the latest delete can offer
        // undo.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        snackbar = Snackbar
                .make(pager, String.format(getString(R.string.gallery_slider_delete_msg), media.getName()), Snackbar.LENGTH_LONG);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams();
        int marginS = getResources().getDimensionPixelSize(R.dimen.fab_margin_S);
        int thumbWidth = getResources().getDimensionPixelSize(R.dimen.gallery_slider_thumb_width);
        // In portrait with a navigation bar the bar sits under the thumbnail strip, so its height
        // is added to lift the snackbar above both.
        if (!GalleryUtils.isLandscape(this) && GalleryUtils.hasNavigationBar(this)) {
            thumbWidth = thumbWidth + GalleryUtils.getNavigationBarSize(this, false);
        }
        // Raises the snackbar by the margin plus the strip height so it does not cover the
        // thumbnails, and indents both sides by the same margin.
        layoutParams.setMargins(layoutParams.leftMargin + marginS, layoutParams.topMargin, layoutParams.rightMargin + marginS, layoutParams.bottomMargin + marginS + thumbWidth);
        snackbar.getView().setLayoutParams(layoutParams);

        // The 5000 ms duration replaces LENGTH_LONG; deleteCurrent schedules the real delete at
        // 6000 ms, so the undo action is gone one second before the file is removed.
        snackbar.setAction(R.string.gallery_undo_delete, new UndoDeleteClickListener(this)).setDuration(5000);
        snackbar.show();
    }

    private void runFileOperation(final File oldFile, final File newFile) {
        Thread fileOperationThread = new Thread(new FileOperationRunnable(this, oldFile, newFile));
        fileOperationThread.start();
    }

    private void openMap(String obfCoord) {
        // Builds "geo:lat,lon?q=lat,lon" so the map both centres on and drops a pin at the same
        // point, for example "geo:1.5,2.5?q=1.5,2.5".
        String uri = "geo:" + obfCoord + "?q=" + obfCoord;
        Uri gmmIntentUri = Uri.parse(uri);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        // Launches only when an activity in that package can handle the intent; otherwise the
        // click does nothing.
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    private void showDeleteResult(final boolean result, final File source) {
        // Called from the copy thread, so the toast is posted to the UI thread.
        runOnUiThread(new FileOperationResultRunnable(this, result, source));
    }

    /**
     * Finalizes the one delete held in pendingDeleteMedia. When FJSysMedia.deleteFile returns
     * false and the storage-access request did not succeed, the method returns early, so the
     * database row and the media file stay, and pendingDeleteMedia keeps its value.
     */
    private void finalizeDelete(boolean isSafDeleteRequestSuc) {
        if (pendingDeleteMedia != null) {
            File fileToDelete = new File(pendingDeleteMedia.getFilename());
            boolean deleted = FJSysMedia.deleteFile(this, fileToDelete);
            if (!deleted) {
                if (!isSafDeleteRequestSuc) {
                    return;
                }
                // The file could not be deleted directly but the storage-access request succeeded,
                // so a notice is shown on the UI thread and the row is still removed.
                runOnUiThread(new DeleteNoticeRunnable(this));
            }
            // Runs on the timer thread when the timeout fires, or on the calling thread for a
            // commit, so file and database work can happen off the UI thread.
            removeDeletedMedia(this, mediaDatabase, pendingDeleteMedia.getFilename());
            deleteHappened = true;
        }
        // Reached also when nothing was pending, so a finished or empty call always leaves no
        // pending delete.
        pendingDeleteMedia = null;
    }

    /**
     * Removes what a deleted media file leaves: its row and thumbnail, its MediaStore entry and
     * its raw companion; for a burst folder, its frames' rows too.
     */
    public static void removeDeletedMedia(Context context, MediaDataSource mediaDatabase, String path) {
        // Rows are keyed by file path, so the group's own row goes first, then rows whose library
        // is the file's name with the burst mime type.
        mediaDatabase.deleteMedia(path);
        for (Media frame : mediaDatabase.getMedia(new File(path).getName(), "image/burst", null, false)) {
            mediaDatabase.deleteMedia(frame.getFilename());
        }
        FJSysMedia.notifyMediaDeleted(context, path);
        // Derives the raw companion by swapping the extension, for example "/dcim/IMG_1.jpg" gives
        // "/dcim/IMG_1.dng"; a path with no ".jpg" is left unchanged and so fails the ".dng" check
        // unless it already contained ".dng".
        File associatedDng = new File(path.replace(".jpg", ".dng"));
        if (associatedDng.getAbsolutePath().contains(".dng") && associatedDng.exists()) {
            FJSysMedia.deleteFile(context, associatedDng);
        }
    }

    private void openGallery() {
        Intent intent = new Intent(this, GalleryActivity.class);
        // Any pending delete is finalized before leaving, because the gallery reads the database
        // and must not show the removed item.
        commitPendingDelete(false);
        // Request code 101 is the one onActivityResult answers by reloading the list.
        startActivityForResult(intent, 101);
    }

    private synchronized void createGif() {
        // Range check guards against a burstPosition left over from a list that has since shrunk.
        if (burstPosition < mediaList.size() && burstPosition >= 0) {
            Intent intent = new Intent(this, FJMediaServer.class);
            intent.setAction(FJMediaServer.ACTION_CREATE_ANIMATED_GIF);
            // The burst row's name identifies the group whose frames the media server turns into a
            // GIF.
            intent.putExtra("burst_group", mediaList.get(burstPosition).getName());
            intent.putExtra("quality", SettingsHelper.getInstance(this).getGIFQuality());
            startService(intent);
            // This local snackbar is separate from the snackbar field, so showDeleteSnackbar and
            // onStop do not dismiss it.
            Snackbar snackbar = Snackbar
                    .make(pager, getString(R.string.gallery_gif_message), Snackbar.LENGTH_LONG);
            // Padding instead of margin keeps the message clear of a portrait navigation bar.
            if (!GalleryUtils.isLandscape(this) && GalleryUtils.hasNavigationBar(this)) {
                snackbar.getView()
                        .setPadding(0, 0, 0, GalleryUtils.getNavigationBarSize(this, false));
            }
            snackbar.show();
        }
    }

    private void exportBurst() {
        // Exports whatever page is current; nothing happens when the pager has no current media or
        // the file is missing.
        Media media = pager.getCurrentMedia();
        if (media == null)
            return;

        final File other = new File(media.getFilename());

        if (other.exists()) {
            final Media finalMedia = media;
            final AlertDialog.Builder exportSingleImageDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.gallery_confirm_title))
                    .setMessage(getString(R.string.gallery_confirm_export_image_msg))
                    .setPositiveButton(getString(R.string.gallery_confirm_positive_btn), new ExportConfirmListener(this, other, finalMedia))
                    .setNegativeButton(getString(R.string.gallery_confirm_negative_btn), new ExportCancelListener(this));
            exportSingleImageDialog.show();
        }
    }


    private void deleteCurrent() {
        // Finalizes any earlier pending delete first, so this call never overwrites a delete that
        // is still waiting.
        commitPendingDelete(true);
        Media media = pager.getCurrentMedia();
        if (media == null)
            return;

        File file = new File(media.getFilename());
        // A row whose file is already gone is left in the list untouched, with no undo offered.
        if (!file.exists()) {
            FJLog.debug(FJLog.DEBUG_GALLERY, TAG, "File does not exists: " + file.getAbsolutePath());
            return;
        }
        int newPosition = pager.getCurrentItem();
        // When the last page is removed the pager moves back one, for example from index 4 of 5 to
        // 3; other positions keep their index, which now shows the next item.
        if (newPosition == pager.getAdapter().getCount() - 1) {
            newPosition--;
        }
        GallerySliderImageAdapter adapter = (GallerySliderImageAdapter) pager.getAdapter();
        adapter.removeMedia(pager.getCurrentItem());
        adapter.notifyDataSetChanged();
        // Setting the same adapter again makes the pager rebuild its pages, since removed pages
        // would otherwise stay cached.
        pager.setAdapter(adapter);
        pager.setCurrentItem(newPosition, true);
        updateBurstPosition(newPosition, true);
        RecyclerView thumbs = (RecyclerView) findViewById(R.id.thumbs);
        if (thumbs != null) {
            thumbs.getAdapter().notifyDataSetChanged();
        }
        // Drops any task left over before the new one is stored, keeping the single-pending-task
        // rule.
        cancelUndo();
        pendingDeleteMedia = media;
        undoTask = (new PendingDeleteTask(this));
        // The file stays on disk for 6 seconds; during that time undo only needs to reload the
        // list because the row is untouched.
        timer.schedule(undoTask, 6000);
        showDeleteSnackbar(media);
    }

    /**
     * Returns true only when a delete task was still pending. The timer task finalizes only while
     * it is still the current undoTask, under the same lock, so once the field is cleared here it
     * can no longer finalize. If no task is pending, the result is false and the caller must not
     * finalize again. The field is cleared either way.
     */
    final synchronized boolean cancelUndo() {
        boolean result = false;
        if (undoTask != null) {
            undoTask.cancel();
            result = true;
            undoTask = null;
        }
        return result;
    }

    private void shareCurrent() {
        Uri shareUri = null;
        Media media = pager.getCurrentMedia();
        // Burst groups are not shared because there is no single file behind them to stream.
        if (media == null || media.getMimeType().endsWith("burst"))
            return;

        File file = new File(media.getFilename());
        if (!file.exists())
            return;
        // Only video and image types get a content URI; any other mime type leaves shareUri null
        // and nothing is shared.
        if (media.getMimeType().startsWith("video")) {
            shareUri = FJSysMedia.getVideoContentUri(this, file.getAbsolutePath());
        } else if (media.getMimeType().startsWith("image")) {
            shareUri = FJSysMedia.getImageContentUri(this, file.getAbsolutePath());
        }

        if (shareUri != null) {
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            shareIntent.setType(media.getMimeType());
            startActivity(Intent.createChooser(shareIntent, getString(R.string.gallery_share_msg)));
        }
    }

    private void showInfo() {
        Media media = pager.getCurrentMedia();
        if (media == null)
            return;

        File mediaFile = new File(media.getFilename());
        if (!mediaFile.exists())
            return;

        // Kept in a field so onDestroy can dismiss it and the geocode result can check it is still
        // showing.
        infoDialog = new Dialog(this);
        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        infoDialog.setContentView(R.layout.media_info_dialog);

        TextView mediaInfoTitle = (TextView) infoDialog.findViewById(R.id.media_info_title_id);

        //Main head content
        if (media.getMimeType().startsWith("video")) {
            mediaInfoTitle.setText(R.string.media_info_video_title);
        }
        if (media.getMimeType().startsWith("image")) {
            mediaInfoTitle.setText(R.string.media_info_image_title);
        }
        LinearLayout mediaInfoHead1 = (LinearLayout) infoDialog.findViewById(R.id.media_info_head1);
        mediaInfoHead1.setVisibility(View.VISIBLE);
        TextView mediaInfoTxt1 = (TextView) mediaInfoHead1.findViewById(R.id.media_info_txt1);
        Date date = new Date(media.getDatetime());
        // Two views split the timestamp: "d MMMM, yyyy" for the day and "EEEE HH:mm" for weekday
        // and 24-hour time, both in the device locale.
        DateFormat mediaDateFormat = new SimpleDateFormat("d MMMM, yyyy", Locale.getDefault());
        String mediaDate = mediaDateFormat.format(date);
        mediaInfoTxt1.setText(mediaDate);
        TextView mediaInfoTxt2 = (TextView) mediaInfoHead1.findViewById(R.id.media_info_txt2);
        DateFormat mediaHourFormat = new SimpleDateFormat("EEEE HH:mm", Locale.getDefault());
        String mediaHour = mediaHourFormat.format(date);
        mediaInfoTxt2.setText(mediaHour);

        //Media path and details definitions
        LinearLayout mediaInfoHead2 = (LinearLayout) infoDialog.findViewById(R.id.media_info_head2);
        mediaInfoHead2.setVisibility(View.VISIBLE);
        TextView mediaInfoTxt3 = (TextView) mediaInfoHead2.findViewById(R.id.media_info_txt3);
        mediaInfoTxt3.setText(media.getFilename());
        TextView mediaInfoTxt4 = (TextView) mediaInfoHead2.findViewById(R.id.media_info_txt4);
        // Megapixels are width times height over a million, for example 4000 x 3000 gives 12.0MP.
        double mediaMPDouble = (double) (media.getWidth() * media.getHeight()) / 1000000;
        // Bytes are divided by 1024 twice, for example 5,242,880 bytes gives 5.0MB.
        double mediaSizeMBDouble = (double) media.getFileSize() / 1024 / 1024;
        if (media.getMimeType().startsWith("video")) {
            String formattedMediaDetail1 = String.format(Locale.getDefault(), "%sMP  %sx%s  %sMB", NumberFormatter.round(mediaMPDouble, 1), media.getWidth(), media.getHeight(), NumberFormatter.round(mediaSizeMBDouble, 1));
            mediaInfoTxt4.setText(formattedMediaDetail1);

            LinearLayout mediaInfoHead3 = (LinearLayout) infoDialog.findViewById(R.id.media_info_head3);
            mediaInfoHead3.setVisibility(View.VISIBLE);
            ImageView mediaInfoImg3 = (ImageView) mediaInfoHead3.findViewById(R.id.media_info_img3);
            mediaInfoImg3.setBackground(getDrawable(R.drawable.ic_videocam_white_24dp));

            TextView mediaInfoTxt5 = (TextView) mediaInfoHead3.findViewById(R.id.media_info_txt5);
            TextView mediaInfoTxt6 = (TextView) mediaInfoHead3.findViewById(R.id.media_info_txt6);
            Long totalTimeInMilli = media.getVideoDuration() / 1000;
            String videoLength = String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(totalTimeInMilli) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(totalTimeInMilli)), TimeUnit.MILLISECONDS.toSeconds(totalTimeInMilli) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalTimeInMilli)), TimeUnit.MILLISECONDS.toMillis(totalTimeInMilli) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(totalTimeInMilli)));
            String durationString = String.format(getString(R.string.media_info_duration), videoLength);
            mediaInfoTxt5.setText(durationString);

            // The bitrate uses the same 1024 x 1024 divisor, for example 20,971,520 gives 20.0
            // Mbps.
            double mediaBitrateMbpsDouble = (double) media.getVideoBitrate() / 1024 / 1024;
            String formattedMediaBitrateMbps = String.format("Bitrate : %s Mbps", NumberFormatter.round(mediaBitrateMbpsDouble, 1));
            mediaInfoTxt6.setText(formattedMediaBitrateMbps);
        }
        if (media.getMimeType().startsWith("image")) {
            String formattedMediaDetail1 = String.format(Locale.getDefault(), "%sMP  %sx%s  %sMB", NumberFormatter.round(mediaMPDouble, 1), media.getWidth(), media.getHeight(), NumberFormatter.round(mediaSizeMBDouble, 1));
            mediaInfoTxt4.setText(formattedMediaDetail1);
            // Stays false unless EXIF gives a camera make or at least one shooting setting; then
            // the whole camera row is hidden.
            boolean cameraInfoDisplayed = false;

            LinearLayout mediaInfoHead3 = (LinearLayout) infoDialog.findViewById(R.id.media_info_head3);
            mediaInfoHead3.setVisibility(View.VISIBLE);

            // The raw companion is found the same way as in removeDeletedMedia, and its path is
            // shown only if that file exists.
            File associatedDng = new File(media.getFilename().replace(".jpg", ".dng"));
            if (associatedDng.getAbsolutePath().contains(".dng") && associatedDng.exists()) {
                LinearLayout mediaInfoHeadDng = (LinearLayout) infoDialog.findViewById(R.id.media_info_head_dng);
                mediaInfoHeadDng.setVisibility(View.VISIBLE);
                TextView dngFileName = (TextView) mediaInfoHeadDng.findViewById(R.id.media_info_txt_dng_path);
                dngFileName.setText(associatedDng.getAbsolutePath());
            }

            ImageView mediaInfoImg3 = (ImageView) mediaInfoHead3.findViewById(R.id.media_info_img3);
            mediaInfoImg3.setBackground(getDrawable(R.drawable.ic_camera_white_24dp));
            TextView mediaInfoTxt5 = (TextView) mediaInfoHead3.findViewById(R.id.media_info_txt5);
            ExifInterface exif;
            try {
                exif = new ExifInterface(media.getFilename());

                if (exif.getAttribute(ExifInterface.TAG_MAKE) != null) {
                    String formatedCameraDetails = String.format("%s  %s", exif.getAttribute(ExifInterface.TAG_MAKE), exif.getAttribute(ExifInterface.TAG_MODEL));
                    mediaInfoTxt5.setText(formatedCameraDetails);
                    cameraInfoDisplayed = true;
                }

                TextView mediaInfoTxt6 = (TextView) mediaInfoHead3.findViewById(R.id.media_info_txt6);
                StringBuilder infoTxt6Sb = new StringBuilder();
                if (exif.getAttribute(ExifInterface.TAG_F_NUMBER) != null) {
                    Double aperture = Double.valueOf(exif.getAttribute(ExifInterface.TAG_F_NUMBER));
                    String formatedAperture = String.format(" - f/%s", aperture);
                    infoTxt6Sb.append(formatedAperture);
                }
                if (exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null) {
                    Double fraction = Double.valueOf(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                    String formatedFraction;
                    // Exposures under one second are shown as a reciprocal, for example 0.004
                    // gives 1/250; one second or more is printed as the decimal value, such as
                    // 2.0.
                    if (fraction < 1) {
                        int denominator = (int) (1 / fraction);
                        formatedFraction = String.format("1/%s", denominator);
                    } else {
                        formatedFraction = fraction.toString();
                    }
                    String formatedExposureTime = String.format(" - %s", formatedFraction);
                    infoTxt6Sb.append(formatedExposureTime);
                }
                if (exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null) {
                    // The focal length tag holds a rational "numerator/denominator", for example
                    // "430/100" gives 4.3mm.
                    String[] exifFocalLength = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH).split("/");
                    double focalLength = Double.valueOf(exifFocalLength[0]) / Double.valueOf(exifFocalLength[1]);
                    String formatedExposureTime = String.format(" - %smm", focalLength);
                    infoTxt6Sb.append(formatedExposureTime);
                }
                if (exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS) != null) {
                    String formatedIsoSpeed = String.format(" - ISO%s", exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
                    infoTxt6Sb.append(formatedIsoSpeed);
                }
                // Flash is reported when the fired bit (bit 0) of the tag value is set, whatever
                // the other flags are.
                if (exif.getAttribute(ExifInterface.TAG_FLASH) != null && (exif.getAttributeInt(ExifInterface.TAG_FLASH, 0) & 1) == 1) {
                    infoTxt6Sb.append(" - Flash ON");
                }
                if (infoTxt6Sb.length() > 0) {
                    // Each setting was appended with a " - " prefix, so the first three characters
                    // are cut, for example " - f/1.8 - ISO100" becomes "f/1.8 - ISO100".
                    mediaInfoTxt6.setText(infoTxt6Sb.toString().substring(3));
                    cameraInfoDisplayed = true;
                } else {
                    mediaInfoTxt6.setVisibility(View.GONE);
                }
            } catch (IOException e) {
                e.printStackTrace();
                mediaInfoHead3.setVisibility(View.GONE);
            }
            if (!cameraInfoDisplayed) {
                mediaInfoHead3.setVisibility(View.GONE);
            }
        }

        //Media geolocalization
        if (Math.abs(media.getGpsLatitude()) > 0.000001 && Math.abs(media.getGpsLongitude()) > 0.000001) {
            LinearLayout mediaInfoHead4 = (LinearLayout) infoDialog.findViewById(R.id.media_info_head4);
            mediaInfoHead4.setVisibility(View.VISIBLE);
            TextView mediaInfoTxt7 = (TextView) mediaInfoHead4.findViewById(R.id.media_info_txt7);
            String formattedGeoInfo;
            // The label shows six decimals, while the map URI uses the full double text of each
            // coordinate.
            DecimalFormat decim = new DecimalFormat("#0.000000");
            formattedGeoInfo = decim.format(media.getGpsLatitude()) + ", " + decim.format(media.getGpsLongitude());
            String objCoordUriString = String.format("%s,%s", media.getGpsLatitude(), media.getGpsLongitude());

            TextView mediaInfoTxt8 = (TextView) mediaInfoHead4.findViewById(R.id.media_info_txt8);
            // Geocoding needs network or disk access, so it runs off the UI thread and fills the
            // address view later.
            ReverseGeocodeTask reverseGeocodeTask = new ReverseGeocodeTask(this, mediaInfoTxt8);
            reverseGeocodeTask.execute(new Double[]{media.getGpsLatitude(), media.getGpsLongitude()});
            mediaInfoTxt7.setText(formattedGeoInfo);
            mediaInfoTxt7.setOnClickListener(new CoordinatesClickListener(this, objCoordUriString));
            mediaInfoTxt8.setOnClickListener(new AddressClickListener(this, objCoordUriString));
            ImageView mediaIcon4 = (ImageView) mediaInfoHead4.findViewById(R.id.media_info_img4);
            mediaIcon4.setOnClickListener(new MapIconClickListener(this, objCoordUriString));
        }
        if (media.getMimeType().endsWith("burst")) {
            LinearLayout mediaInfoHead5 = (LinearLayout) infoDialog.findViewById(R.id.media_info_head5);
            mediaInfoHead5.setVisibility(View.VISIBLE);
            TextView mediaInfoTxt9 = (TextView) mediaInfoHead5.findViewById(R.id.media_info_txt9);
            String formatedCameraDetails = getString(R.string.burst_group_photos);
            mediaInfoTxt9.setText(formatedCameraDetails);
            TextView mediaInfoTxt10 = (TextView) mediaInfoHead5.findViewById(R.id.media_info_txt10);
            mediaInfoTxt10.setOnClickListener(new BurstCountClickListener(this, media));
            // The burst count is the number of rows whose library is this group's name and whose
            // mime type matches it.
            ArrayList<Media> m = mediaDatabase.getMedia(media.getName(), media.getMimeType(), null, true);
            String burstCountText = String.format(getString(R.string.burst_count_photos), m.size());
            mediaInfoTxt10.setText(burstCountText);
        }

        // Both listeners clear infoDialog so later code never touches a closed dialog.
        infoDialog.setOnDismissListener(new InfoDialogDismissListener(this));
        infoDialog.setOnCancelListener(new InfoDialogCancelListener(this));
        infoDialog.show();
    }

    public void toggleMenus() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        RecyclerView thumbs = (RecyclerView) findViewById(R.id.thumbs);
        if (toolbar == null) {
            return;
        }
        // The toolbar may start invisible, so it is shown before either animation runs.
        if (toolbar.getVisibility() != View.VISIBLE) {
            toolbar.setVisibility(View.VISIBLE);
        }
        if (!menusHidden) {
            menusHidden = true;
            // Moving the toolbar up by its bottom and the strip down by its bottom slides each
            // fully off its edge; translation 0 brings both back.
            toolbar.animate().translationY(-toolbar.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
            assert thumbs != null;
            thumbs.animate().translationY(thumbs.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
        } else {
            menusHidden = false;
            toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
            assert thumbs != null;
            thumbs.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateTitle(position);
        updateBurstPosition(position,true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Runs only when a swipe has settled, so thumbnail highlights change once per page change
        // rather than on every scroll frame.
        if (state == ViewPager.SCROLL_STATE_IDLE && !dragging) {
            RecyclerView thumbs = (RecyclerView) findViewById(R.id.thumbs);
            if (thumbs != null) {
                int firstPosition = ((LinearLayoutManager) thumbs.getLayoutManager()).findFirstVisibleItemPosition();
                int lastPosition = ((LinearLayoutManager) thumbs.getLayoutManager()).findLastVisibleItemPosition();
                // Only attached thumbnails exist as views, so just the visible range is updated;
                // the others get their state when they are bound.
                for (int i = firstPosition; i <= lastPosition; i++) {
                    View v = thumbs.getLayoutManager().findViewByPosition(i);
                    if (v != null) {
                        ImageView mediaView = (ImageView) v.findViewById(THUMB_SELECTED_KEY);
                        mediaView.setSelected(pager.getCurrentItem() == i);
                    }
                }
                // Scrolls the strip when the current page's thumbnail is off screen, for example
                // visible 3 to 7 with page 9 scrolls to 9.
                if (pager.getCurrentItem() < firstPosition || pager.getCurrentItem() > lastPosition) {
                    thumbs.getLayoutManager().scrollToPosition(pager.getCurrentItem());
                }
            }
        }
    }

    public void commitPendingDelete(boolean isSafDeleteRequestSuc) {
        // The unsynchronized null check only avoids taking the lock; cancelUndo decides under the
        // lock whether a delete is still pending.
        if (undoTask != null) {
            if (cancelUndo()) {
                finalizeDelete(isSafDeleteRequestSuc);
            }
        }
        // Purge drops cancelled tasks from the timer queue so they do not pile up across repeated
        // deletes and undos.
        timer.purge();
    }

    public void updateTitle(int position) {
        if (getSupportActionBar() != null) {
            if (mediaList.size() > 0) {
                String burstPrefix =  isBurst ? "Burst " : "";
                // Shows a one-based position, for example position 2 of 10 items reads "3 / 10",
                // or "Burst 3 / 10" for a burst list.
                getSupportActionBar().setTitle(String.format(burstPrefix + "%s / %s", position + 1, mediaList.size()));
            } else {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
    }

    @Override
    public void finish() {
        // Any pending delete is completed before the result is chosen, so a delete still in its
        // undo window also counts.
        commitPendingDelete(false);
        if (deleteHappened) {
            this.setResult(Activity.RESULT_OK);
        } else {
            this.setResult(Activity.RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 101:
                        (new LoadMediaTask(this.getIntent().getExtras(), null, (Bundle) getLastCustomNonConfigurationInstance())).execute(new String[0]);
                        break;

                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long startTime = System.currentTimeMillis();
        // Created before anything can schedule a delete; every later delete depends on it.
        timer = new Timer();
        mainHandler = new Handler(this.getMainLooper());

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.activity_gallery_slider);

        pager = (GallerySliderViewPager) findViewById(R.id.pager);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // In landscape the navigation bar is on the right, so the toolbar is padded by its
            // width to keep its menu items clear.
            if (GalleryUtils.isLandscape(this) && GalleryUtils.hasNavigationBar(this)) {
                toolbar.setPadding(0, 0, GalleryUtils.getNavigationBarSize(this, true), 0);
            }
            toolbar.setCollapsible(true);
            setSupportActionBar(toolbar);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The launching intent is expected to carry extras; a null parentActivity means the slider
        // was opened directly and shows the gallery menu item.
        parentActivity = getIntent().getExtras().getString("parentActivity");

        if (getIntent().getExtras().getLong("secureModeDatetime", 0) > 0) {
            this.getWindow().addFlags(0x00400000); // show over the lock screen
        }

        // Kept for onResume, where the first load runs, because the retained bundle is needed to
        // reselect the same item after recreation.
        initialState = savedInstanceState;
        retainedState = (Bundle) getLastCustomNonConfigurationInstance();
        FJLog.debug(FJLog.DEBUG_GALLERY, TAG, "Image Slider Activity Loaded", startTime);
        // Handles the launch intent the same way as later ones, so a notification that opened the
        // slider is cancelled.
        onNewIntent(getIntent());
        FJSysMedia.getMediaStorageDir();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery_slider, menu);
        // Export shows only in a burst list, GIF creation only when the current page is a burst
        // group, and the gallery shortcut only without a parent activity.
        menu.findItem(R.id.action_slider_burst_extract).setVisible(isBurst);
        menu.findItem(R.id.action_slider_create_gif).setVisible(burstPosition >= 0);
        menu.findItem(R.id.action_slider_gallery).setVisible(parentActivity == null);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoDialog != null) {
            infoDialog.dismiss();
        }
        pager.removeOnPageChangeListener(this);
        // Stops the timer thread; tasks still queued are dropped and never run.
        timer.cancel();
    }

    @Override
    public void onNewIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            // The notification that opened the slider is cancelled by the id passed in the extras.
            if (extras.containsKey("notification_id")) {
                final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(extras.getInt("notification_id"));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_slider_information:
                try {
                    // Any exception while building the info dialog is caught here, so the menu
                    // action simply ends.
                    showInfo();
                } catch (Exception e) {
                }
                break;
            case R.id.action_slider_gallery:
                openGallery();
                break;
            case R.id.action_slider_delete:
                deleteCurrent();
                break;
            case R.id.action_slider_share:
                shareCurrent();
                break;
            case R.id.action_slider_create_gif:
                createGif();
                break;
            case R.id.action_slider_burst_extract:
                exportBurst();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mediaReceiver);
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Only the retained bundle from a configuration change carries these values; otherwise
        // menus stay visible and no delete is recorded.
        if (getLastCustomNonConfigurationInstance() != null) {
            menusHidden = ((Bundle) getLastCustomNonConfigurationInstance()).getBoolean("MenusAreHidden");
            deleteHappened = ((Bundle) getLastCustomNonConfigurationInstance()).getBoolean("DeleteHappened");
            if (menusHidden) {
                Toolbar menus = (Toolbar) findViewById(R.id.toolbar);
                assert menus != null;
                // Puts hidden menus back off screen at once, using the bottoms saved before
                // recreation, without animating.
                menus.setY(-((Bundle) getLastCustomNonConfigurationInstance()).getInt("MenuBottom"));
                RecyclerView thumbs = (RecyclerView) findViewById(R.id.thumbs);
                assert thumbs != null;
                thumbs.setY(((Bundle) getLastCustomNonConfigurationInstance()).getInt("ThumbsBottom"));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        (new LoadMediaTask(this.getIntent().getExtras(), initialState, retainedState)).execute(new String[0]);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zennovia.broadcast.action.MEDIA_CHANGED");
        filter.addAction("com.zennovia.broadcast.action.SCAN_PROGRESS");
        registerReceiver(mediaReceiver, filter);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Also called directly by MediaChangeReceiver to snapshot the current item before a
        // reload.
        Bundle retainData = new Bundle();
        retainData.putBoolean("MenusAreHidden", menusHidden);
        retainData.putBoolean("DeleteHappened", deleteHappened);
        Toolbar menu = (Toolbar) findViewById(R.id.toolbar);
        assert menu != null;
        retainData.putInt("MenuBottom", menu.getBottom());
        RecyclerView thumb = (RecyclerView) findViewById(R.id.thumbs);
        assert thumb != null;
        retainData.putInt("ThumbsBottom", thumb.getBottom());
        if (mediaList != null && mediaList.size() > 0) {
            // Saves the current item's id, not its index, so the same media can be found after the
            // list changes.
            retainData.putLong("ImageSelectedID", mediaList.get(pager.getCurrentItem()).getId());
        }
        return retainData;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Finalizes a pending delete when the activity leaves the screen, since its undo snackbar
        // is dismissed next.
        commitPendingDelete(false);
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    /**
     * Fields are filled by loadMedia on a worker thread and read by applyLoadedMedia on the UI
     * thread, so the activity's list is swapped only on the UI thread.
     */
    class LoadMediaTask extends AsyncTask {
        private final Bundle extras;
        private final Bundle savedState;
        private final Bundle lastState;
        private GallerySliderImageAdapter adapter;
        private RecyclerView.Adapter thumbsAdapter;
        private int selectedPosition;
        private LinearLayoutManager layoutManager;
        private ArrayList<Media> loadedList;

        LoadMediaTask(Bundle extras, Bundle savedState, Bundle lastState) {
            this.extras = extras;
            this.savedState = savedState;
            this.lastState = lastState;
        }

        /**
         * Chooses which id to select: the intent's imageID on a fresh start, the ImageSelectedID
         * of lastState when a saved state is passed, and none when extras are missing.
         */
        protected Integer loadMedia(String... urls) {
        Long imageId = null;
        String library = null;
        String mime = null;
        if (extras != null) {
                library = extras.getString("library");
                mime = extras.getString("mime");
                // A non-null savedState with a null lastState leaves imageId null, so the first
                // item is selected.
                if (savedState == null) {
                    imageId = extras.getLong("imageID", -1);
                } else {
                    if (lastState != null) {
                        imageId = lastState.getLong("ImageSelectedID", -1);
                    }
                }
            }

        isBurst = (mime != null && mime.endsWith("burst"));
        // The database is opened once and reused by later loads.
        if (mediaDatabase == null) {
            mediaDatabase = new MediaDataSource(getApplicationContext());
            try {
                mediaDatabase.open();
            } catch (SQLException e) {
                FJLog.debug(FJLog.DEBUG_GALLERY, TAG, "Couldn't open database");
                mediaDatabase = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(getApplicationContext(), "Couldn't open database", Toast.LENGTH_SHORT);
                        toast.show();
                        GallerySliderActivity.this.finish();
                    }
                });
                // Cancelling stops onPostExecute from running, so no adapter is installed after
                // the activity has been told to finish.
                cancel(false);
                return null;
            }
        }

        // Rows are filtered by library and mime from the extras; a burst slider passes the group
        // name and burst mime type.
        loadedList = mediaDatabase.getMedia(library, mime, null, true);
        adapter = new GallerySliderImageAdapter(GallerySliderActivity.this, loadedList);
        selectedPosition = 0;
        if (imageId != null && imageId >= 0) {
            selectedImageId = imageId;
            // Linear search by id; when the id is not found, for example after that item was
            // deleted, the first item is selected.
            for (int i = 0; i < loadedList.size(); i++) {
                if (loadedList.get(i).getId() == imageId) {
                    selectedPosition = i;
                    break;
                }
            }
        }
            return null;
        }

        protected void applyLoadedMedia(Integer result) {
            super.onPostExecute(result);

            mediaList = loadedList;
            thumbsAdapter = new ThumbnailAdapter(GallerySliderActivity.this);
            // Keeps one page on each side in memory, so neighbouring pages are ready while
            // swiping.
            pager.setOffscreenPageLimit(1);
            pager.setPageTransformer(true, new SliderPageTransformer());
            pager.setAdapter(adapter);
            // Removed before being added so repeated loads do not register the listener twice.
            pager.removeOnPageChangeListener(GallerySliderActivity.this);
            pager.addOnPageChangeListener(GallerySliderActivity.this);
            // Jumps without animation so the page does not visibly scroll after a reload.
            pager.setCurrentItem(selectedPosition, false);

            RecyclerView thumbs = (RecyclerView) findViewById(R.id.thumbs);
            assert thumbs != null;
            thumbs.setAdapter(thumbsAdapter);
            layoutManager = new LinearLayoutManager(GallerySliderActivity.this, LinearLayoutManager.HORIZONTAL, false);
            thumbs.setLayoutManager(layoutManager);
            // Brings the selected thumbnail into view in the new strip.
            layoutManager.scrollToPosition(pager.getCurrentItem());

            if (mediaList.size() == 0) {
                LinearLayout noMedia = (LinearLayout) findViewById(R.id.no_media_found);
                if (noMedia != null) {
                    noMedia.setVisibility(View.VISIBLE);
                }
            } else {
                updateTitle(selectedPosition);
            }
            // Passing false and then invalidating once avoids rebuilding the menu twice.
            updateBurstPosition(selectedPosition, false);
            invalidateOptionsMenu();
            // In portrait the strip is padded by the navigation bar height so thumbnails are not
            // hidden behind it.
            if (!GalleryUtils.isLandscape(GallerySliderActivity.this) && GalleryUtils.hasNavigationBar(GallerySliderActivity.this)) {
                thumbs
                        .setPadding(0, 0, 0, GalleryUtils.getNavigationBarSize(GallerySliderActivity.this, false));
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadMedia((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyLoadedMedia((Integer) o);
        }
    }

    private class ReverseGeocodeTask extends AsyncTask {
        private Geocoder geocoder;

        ReverseGeocodeTask(Context c, TextView v) {
            geocoder = new Geocoder(c, Locale.getDefault());
            // Stores the view weakly in the activity's field rather than in the task, so the
            // dialog's view can be collected after it closes.
            addressViewRef = new WeakReference<>(v);
        }

        protected String geocode(Double... params) {
            String printableAddress = null;
            if (Geocoder.isPresent()) {
                List<Address> addresses = null;
                try {
                    // Asks for a single result; network errors and invalid coordinates are logged
                    // and treated as no address.
                    addresses = geocoder.getFromLocation(params[0], params[1], 1);
                } catch (IOException e1) {
                    FJLog.debug(FJLog.DEBUG_GALLERY, TAG, "Network error");
                } catch (IllegalArgumentException e2) {
                    FJLog.debug(FJLog.DEBUG_GALLERY, TAG, "Invalid latitude or longitude." + "Latitude = " + params[0] + ", Longitude = " + params[1]);
                }
                if (addresses == null || addresses.size() == 0) {
                    FJLog.debug(FJLog.DEBUG_GALLERY, TAG, "No address found");
                } else {
                    Address addr = addresses.get(0);
                    StringBuilder addressStringBuilder = new StringBuilder();
                    // Builds "locality, country", for example "A, B"; with only one part known it
                    // is shown alone, and with neither the text is empty.
                    String province = addr.getLocality();
                    String country = addr.getCountryName();
                    if (province != null) {
                        addressStringBuilder.append(province);
                    }
                    if (country != null) {
                        if (province != null) {
                            addressStringBuilder.append(", ");
                        }
                        addressStringBuilder.append(country);
                    }
                    printableAddress = addressStringBuilder.toString();
                }
            }
            // Null when no geocoder is available or nothing was found, which leaves the address
            // view blank.
            return printableAddress;
        }

        protected void showAddress(String address) {
            super.onPostExecute(address);
            // The dialog may have closed or a new one opened before the result arrives, so it
            // writes only while infoDialog is showing.
            if (infoDialog != null && infoDialog.isShowing()) {
                TextView v = addressViewRef.get();
                if (v != null) {
                    v.setText(address);
                }
            }
            FJLog.debug(FJLog.DEBUG_GALLERY, TAG, "Address found: " + address);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return geocode((Double[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showAddress((String) o);
        }
    }

    /**
     * Reloads the list when the media server reports a change, staying on the current item.
     */
    static class MediaChangeReceiver extends BroadcastReceiver {
        private final GallerySliderActivity act;

        MediaChangeReceiver(GallerySliderActivity act) {
            this.act = act;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the current id as both states so loadMedia takes the ImageSelectedID branch and
            // stays on the same item.
            Bundle current = (Bundle) act.onRetainCustomNonConfigurationInstance();
            act.new LoadMediaTask(act.getIntent().getExtras(), current, current).execute(new String[0]);
        }
    }

    /**
     * Undo: while the delete is still pending, its row is untouched, so reloading the list brings
     * the page back and shows it again.
     */
    static class UndoDeleteClickListener implements View.OnClickListener {
        private final GallerySliderActivity act;

        UndoDeleteClickListener(GallerySliderActivity act) {
            this.act = act;
        }

        @Override
        public void onClick(View v) {
            // A false result means the timer already finalized the delete, so the click does
            // nothing.
            if (act.cancelUndo() && act.pendingDeleteMedia != null) {
                Bundle restore = new Bundle();
                // Reselects the restored item by id after the reload.
                restore.putLong("ImageSelectedID", act.pendingDeleteMedia.getId());
                act.pendingDeleteMedia = null;
                act.new LoadMediaTask(act.getIntent().getExtras(), restore, restore).execute(new String[0]);
            }
        }
    }

    /** Runs on the timer's thread when the undo time is over. */
    static class PendingDeleteTask extends TimerTask {
        private final GallerySliderActivity act;

        PendingDeleteTask(GallerySliderActivity act) {
            this.act = act;
        }

        @Override
        public void run() {
            // Locks the same monitor as the synchronized cancelUndo, so a click and the timeout
            // cannot both act on one delete.
            synchronized (act) {
                // A task that was cancelled and replaced may still run; this identity check stops
                // it from finalizing a newer delete.
                if (act.undoTask == this) {
                    // The field is cleared before finalizing so a commit that follows finds
                    // nothing left to finalize.
                    act.undoTask = null;
                    act.finalizeDelete(false);
                }
            }
        }
    }

    static class FileOperationRunnable implements Runnable {
        private final GallerySliderActivity act;
        private final File src;
        private final File dst;

        FileOperationRunnable(GallerySliderActivity act, File src, File dst) {
            this.act = act;
            this.src = src;
            this.dst = dst;
        }

        @Override
        public void run() {
            // Copies on a plain thread, then reports success or failure through a toast posted to
            // the UI thread.
            act.showDeleteResult(FJSysMedia.copyFile(src, dst), src);
        }
    }

    static class FileOperationResultRunnable implements Runnable {
        private final GallerySliderActivity act;
        private final boolean result;

        FileOperationResultRunnable(GallerySliderActivity act, boolean result, File source) {
            this.act = act;
            this.result = result;
        }

        @Override
        public void run() {
            // A true copy result shows the export-done message, false shows export-failed.
            Toast.makeText(act, result ? R.string.gallery_export_done : R.string.gallery_export_failed, Toast.LENGTH_SHORT).show();
        }
    }

    static class DeleteNoticeRunnable implements Runnable {
        private final GallerySliderActivity act;

        DeleteNoticeRunnable(GallerySliderActivity act) {
            this.act = act;
        }

        @Override
        public void run() {
            // Shown when the direct delete failed and the storage-access request succeeded.
            Toast.makeText(act, R.string.gallery_delete_notice, Toast.LENGTH_LONG).show();
        }
    }

    /** Copies the burst frame out to the camera's media folder under its own name. */
    static class ExportConfirmListener implements DialogInterface.OnClickListener {
        private final GallerySliderActivity act;
        private final File file;
        private final Media media;

        ExportConfirmListener(GallerySliderActivity act, File file, Media media) {
            this.act = act;
            this.file = file;
            this.media = media;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The copy gets the media's own name inside the camera's media folder, so the copy
            // replaces any file there with that name.
            act.runFileOperation(file, new File(FJSysMedia.getMediaStorageDir(), media.getName()));
        }
    }

    static class ExportCancelListener implements DialogInterface.OnClickListener {
        ExportCancelListener(GallerySliderActivity act) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /** Opens the map on the "lat,lon" it was given; the address and the map icon do the same. */
    static class CoordinatesClickListener implements View.OnClickListener {
        private final GallerySliderActivity act;
        private final String coord;

        CoordinatesClickListener(GallerySliderActivity act, String coord) {
            this.act = act;
            this.coord = coord;
        }

        @Override
        public void onClick(View v) {
            act.openMap(coord);
        }
    }

    /**
     * Same behaviour as its parent, kept as a separate type for the address view.
     */
    static class AddressClickListener extends CoordinatesClickListener {
        AddressClickListener(GallerySliderActivity act, String coord) {
            super(act, coord);
        }
    }

    /**
     * Same behaviour as its parent, kept as a separate type for the map icon.
     */
    static class MapIconClickListener extends CoordinatesClickListener {
        MapIconClickListener(GallerySliderActivity act, String coord) {
            super(act, coord);
        }
    }

    /** Opens a slider over the photos of the burst, as the burst button does. */
    static class BurstCountClickListener implements View.OnClickListener {
        private final GallerySliderActivity act;
        private final Media media;

        BurstCountClickListener(GallerySliderActivity act, Media media) {
            this.act = act;
            this.media = media;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(act, GallerySliderActivity.class);
            // The group's name and mime type select only its frames in the new slider's load.
            intent.putExtra("library", media.getName());
            intent.putExtra("mime", media.getMimeType());
            // A non-null parentActivity hides the gallery shortcut in the nested slider.
            intent.putExtra("parentActivity", GallerySliderActivity.class.getSimpleName());
            act.startActivity(intent);
        }
    }

    static class InfoDialogDismissListener implements DialogInterface.OnDismissListener {
        private final GallerySliderActivity act;

        InfoDialogDismissListener(GallerySliderActivity act) {
            this.act = act;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Clearing the field lets showAddress and onDestroy see that no dialog is open.
            act.infoDialog = null;
        }
    }

    static class InfoDialogCancelListener implements DialogInterface.OnCancelListener {
        private final GallerySliderActivity act;

        InfoDialogCancelListener(GallerySliderActivity act) {
            this.act = act;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling is handled as well as dismissing, and both clear the same field.
            act.infoDialog = null;
        }
    }
}
