/*
 * Robolectric tests drive CameraMainActivity through launch, permissions, recreation, photo,
 * burst, self-timer and video capture, option buttons, gestures, keys, the left menu, capture
 * intents and the legacy camera path. Each test calls start() first, which fixes the selected
 * camera, builds the activity, finds its CameraFragment, brings up the preview surface by hand and
 * pumps every looper. The fields controller, activity, fragment and server carry that state
 * between helpers, and a test that changes level or recordingProfiles must do so before its first
 * start(). Capture notifications are taken from the application's started-service queue by
 * handedToMediaServer() and then fed by scan() to an FJMediaServer built through Robolectric, so
 * scanning and the broadcasts that follow happen only when a test asks for them.
 */
package com.zennovia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Range;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennovia.camera.Fragments.CameraFragment;
import com.zennovia.camera.Helpers.SettingsHelper;
import com.zennovia.camera.Layouts.CameraInterfaceLayout;
import com.zennovia.camera.Views.CameraPreviewSurfaceView;
import com.zennovia.camera.Views.CameraPreviewTextureView;
import com.zennovia.camera.Views.FocusImageView;
import com.zennovia.camera.Views.PreviewZoomImageView;
import com.zennovia.gallery.GalleryActivity;
import com.zennovia.gallerySlider.GallerySliderActivity;
import com.zennovia.media.Camera.Helpers.FJCameraConsts;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraPositionEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraPropertyEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraPreviewGridEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraVideoSpeedEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraWBalanceEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.PhotoCameraFlashModeEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.VideoCameraFlashModeEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraTimerEnum;
import com.zennovia.media.Camera.Helpers.FJSysMedia;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;
import com.zennovia.media.Camera.Interfaces.IFJPhotoCamera;
import com.zennovia.media.Camera.Interfaces.IFJVideoCamera;
import com.zennovia.media.DB.MediaDataSource;
import com.zennovia.media.DB.SQLiteHelper;
import com.zennovia.mediaserver.FJMediaServer;
import com.zennovia.mediaserver.FJMediaServerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The camera screen's jobs, each started from the launcher (or a capture) intent the way the app
 * is started, on a device with a back and a front camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = {CameraHost.Session.class, CameraHost.JpegReader.class, CameraHost.LegacyCamera.class,
        FJMediaServerTest.ShadowMediaStoreScan.class})
public class CameraMainActivityTest {
    // The Robolectric application; permissions, started services, the package manager and the
    // content resolver are all reached through its shadow.
    private final Application app = RuntimeEnvironment.getApplication();
    // Stays null until the first start() of a test, and start() relies on that to register cameras
    // and reset profiles only once per test.
    private ActivityController<CameraMainActivity> controller;
    private CameraMainActivity activity;
    private CameraFragment fragment;
    // Created lazily by the first scan() and reused by later scans in the same test; tearDown
    // destroys it.
    private ServiceController<FJMediaServer> server;
    // Hardware level handed to CameraHost.addCameras; the legacy tests set it before start()
    // because start() applies it only on the first launch.
    private int level = CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;
    // When false, the first start() clears ShadowCamcorderProfile so the device reports no
    // recording profiles.
    private boolean recordingProfiles = true;

    @Before
    public void setUp() throws Exception {
        // Capture files are written under FJSysMedia.getMediaStorageDir(), so every test begins
        // with storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the FileProvider keeps the storage roots it read first, and each test has its own storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it needs setAccessible, and get(null) then reads
        // the static value without an instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // All three permissions are granted by default; the permission test denies them again
        // before it launches.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Null when the test never called scan(), for example the permission and menu tests.
        if (server != null)
            server.destroy();
        // getInstance hands out one shared helper, so it is closed here after each test instead of
        // staying open into the next test's application.
        SQLiteHelper.getInstance(app).close();
    }

    private static Intent launcher() {
        // The same intent the home screen sends, so the activity takes its normal non-capture path
        // with the menu button instead of the close button.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Launches the screen and lets the preview surface come up, the way the device does. */
    private void start(Intent intent, Class<? extends IFJCameraBase> camera) {
        // The capture-intent tests call start() more than once; on those later calls controller is
        // no longer null, so the cameras are not added a second time.
        if (controller == null) {
            CameraHost.addCameras(level);
            if (!recordingProfiles)
                ShadowCamcorderProfile.reset();
        }
        // The screen opens the camera class and template saved here; IFJPhotoCamera selects the
        // default photo template and any other class selects the default video template.
        SettingsHelper.getInstance(app).setLastCameraClass(camera);
        SettingsHelper.getInstance(app).setLastTemplateID(camera == IFJPhotoCamera.class ?
                FJCameraConsts.DEFAULT_PHOTO_CAMERA_ID : FJCameraConsts.DEFAULT_VIDEO_CAMERA_ID);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the fragment already exists on the next lines.
        controller = Robolectric.buildActivity(CameraMainActivity.class, intent).setup();
        activity = controller.get();
        // The fragment is looked up by tag through the platform FragmentManager
        // (getFragmentManager), not the support one.
        fragment = (CameraFragment) activity.getFragmentManager().findFragmentByTag(CameraFragment.NAME);
        surfaceComesUp();
        // One second of pumping lets the camera open and its preview request start, so tests can
        // assert the PREVIEW state right away.
        idle(1000);
    }

    /** The preview's surface comes up (again when the camera changes), the way the device does. */
    private void surfaceComesUp() {
        // Robolectric renders nothing, so a TextureView preview never gets a texture of its own;
        // one is set and its availability callback is called by hand at 1280 x 720.
        if (fragment.getCameraPreview() instanceof CameraPreviewTextureView) {
            CameraPreviewTextureView preview = (CameraPreviewTextureView) fragment.getCameraPreview();
            SurfaceTexture texture = new SurfaceTexture(0);
            preview.setSurfaceTexture(texture);
            preview.onSurfaceTextureAvailable(texture, 1280, 720);
        } else {
            // the surface comes, is sized to the preview, then comes at that size
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) fragment.getCameraPreview()).getFakeSurfaceHolder();
            // Every registered callback must see surfaceCreated before any surfaceChanged, the
            // order a real SurfaceView follows.
            for (SurfaceHolder.Callback callback : holder.getCallbacks())
                callback.surfaceCreated(holder);
            holder.emitSurfaceChanged(0, 640, 480);
            // Read after the first change, so it is the size the preview chose from 640 x 480; if
            // that were 640 x 360, the second change would report 640 x 360.
            Rect size = fragment.getCameraPreview().getPreviewRect();
            holder.emitSurfaceChanged(0, size.width(), size.height());
        }
    }

    /** Lets the main thread and the camera, request and media server threads run for ms. */
    private static void idle(long ms) {
        // Because t runs from 0 up to ms inclusive, idle(0) still runs one round and idle(1000)
        // runs 11 rounds, which moves the main clock by 1100 ms.
        for (long t = 0; t <= ms; t += 100) {
            // Three passes over all loopers let work posted from one thread to another, and back
            // again, finish inside a single round without moving the clock.
            for (int i = 0; i < 3; i++)
                for (Looper looper : ShadowLooper.getAllLoopers())
                    if (looper.getThread().isAlive())
                        shadowOf(looper).idle();
            // Advancing the main looper's clock by 100 ms runs the delayed tasks that fall due,
            // such as countdown ticks and timers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private IFJCameraBase camera() {
        return fragment.getCamera();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        // performClick returns true only when the view has a click listener, so the assert fails
        // if the button is not wired.
        assertTrue(view(id).performClick());
        idle(1000);
    }

    // Reads a property back from the camera preferences under the fragment's current template id;
    // each test passes a default that differs from the value it expects, so a match shows the
    // value was stored.
    private <T> T persisted(CameraPropertyEnum property, T def) {
        return FJCameraHelper.GetPropery(FJCameraHelper.GetCameraPreferences(app, null), property, def,
                fragment.getTemplateID());
    }

    private static File[] captures(String suffix) {
        // Lists only the top level of the storage dir, so burst frames kept inside their BURST_
        // folder are not counted as .jpg captures.
        return FJSysMedia.getMediaStorageDir().listFiles((dir, name) -> name.endsWith(suffix));
    }

    /** What the camera handed to the media server: the path of its file. */
    private Intent handedToMediaServer() {
        Intent intent;
        // Each call consumes started services from the queue and skips any that are not scan
        // notifications, such as ACTION_START. A notification read once is gone, which is how the
        // burst test shows there was only one.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (FJMediaServer.ACTION_ADD_SCAN_NOTIFICATION.equals(intent.getAction()))
                return intent;
        return null;
    }

    /**
     * The system runs the media server the screen started; the server gets the camera's notice,
     * then sees the file (or the burst's frames) written and scans it, and the screen gets the
     * server's broadcasts. Returns the announced path.
     */
    private String scan(Intent handed) throws Exception {
        // The server is started first with ACTION_START as start id 1; the camera's notification
        // follows as id 2 and every scan as id 3.
        if (server == null)
            server = Robolectric.buildService(FJMediaServer.class, new Intent(app, FJMediaServer.class)
                    .setAction(FJMediaServer.ACTION_START)).create().startCommand(0, 1);
        server.withIntent(handed).startCommand(0, 2);
        // The notification path is the capture file, or the folder that holds a burst's frames.
        File capture = new File(handed.getStringExtra("notification_path"));
        // A folder sends one scan per .jpg inside it; a plain file sends a single scan of itself.
        for (File file : capture.isDirectory() ? capture.listFiles((dir, name) -> name.endsWith(".jpg")) : new File[]{capture})
            server.withIntent(new Intent(app, FJMediaServer.class).setAction(FJMediaServer.ACTION_SCAN)
                    .putExtra("full_path", file.getPath()).putExtra("action", "modify")).startCommand(0, 3);
        idle(0);
        // photos and videos are checked on AsyncTask's serial executor
        CompletableFuture.runAsync(() -> { }, AsyncTask::execute).get();
        // Gives the results posted back to the main thread, and the server's broadcasts, time to
        // reach the screen.
        idle(500);
        return capture.getPath();
    }

    private Intent nextActivity() {
        // Consumes the next recorded activity start; Robolectric records it without leaving this
        // screen, so later clicks still reach this activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsThePreviewAndItsControlsAndStartsTheMediaServer() {
        start(launcher(), IFJVideoCamera.class);
        // The video camera was selected before launch, and after start() it has reached the
        // preview state.
        assertTrue(camera().getStates().contains(CameraStateEnum.PREVIEW));
        assertEquals(View.GONE, fragment.getCoverLayout().getVisibility());
        for (int id : new int[]{R.id.camera_start_rec_button, R.id.main_menu_button, R.id.gallery_preview_view,
                R.id.camera_change_camera_button, R.id.camera_change_position_button, R.id.camera_options_button})
            assertEquals(View.VISIBLE, view(id).getVisibility());
        assertEquals(View.GONE, view(R.id.main_close_button).getVisibility());
        // The first service the screen starts is the media server with ACTION_START.
        assertEquals(FJMediaServer.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void withoutPermissionsTheRequestIsMadeRefusingShowsTheDialogGrantingStartsTheCamera() {
        String[] all = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Denied before launch, so the screen has to request all three permissions itself.
        shadowOf(app).denyPermissions(all);
        start(launcher(), IFJVideoCamera.class);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(all, asked);
        assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);
        // While the request is pending the camera stays closed.
        assertFalse(camera().getStates().contains(CameraStateEnum.OPENED));

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Refusing all three leaves a dialog showing on the screen.
        activity.onRequestPermissionsResult(999, asked, denied);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // the system's request screen pauses the camera screen and hands the answer back before it resumes
        shadowOf(app).grantPermissions(asked);
        controller.pause();
        // A fresh int array is all zeros, and zero is PERMISSION_GRANTED, so every permission is
        // reported granted.
        activity.onRequestPermissionsResult(999, asked, new int[asked.length]);
        controller.resume();
        idle(1000);
        assertTrue(camera().getStates().contains(CameraStateEnum.PREVIEW));

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterAConfigurationChangeTheRecreatedScreenPreviewsAgain() {
        start(launcher(), IFJVideoCamera.class);
        // recreate() destroys the activity and builds a new instance, so the activity and fragment
        // fields are refreshed on the next lines.
        controller.recreate();
        activity = controller.get();
        fragment = (CameraFragment) activity.getFragmentManager().findFragmentByTag(CameraFragment.NAME);
        assertNotNull(fragment.getCameraPreview());
        // The new fragment has a new preview view, which needs its surface again before the camera
        // can preview.
        surfaceComesUp();
        idle(1000);
        assertTrue(camera().getStates().contains(CameraStateEnum.PREVIEW));
    }

    @Test
    public void aPhotoIsSavedAndScannedAndTheThumbnailOfItOpensTheSlider() throws Exception {
        start(launcher(), IFJPhotoCamera.class);
        click(R.id.camera_take_photo_button);
        File[] photos = captures(".jpg");
        // Exactly one top-level photo, so the shutter took a single frame.
        assertEquals(1, photos.length);
        // The path the server announces has to be the saved photo itself.
        assertEquals(photos[0].getPath(), scan(handedToMediaServer()));
        MediaDataSource db = new MediaDataSource(app);
        db.open();
        // Scanning stored the photo in the media database with a thumbnail.
        assertNotNull(db.getMedia(photos[0].getPath()).getThumbnailId());
        // The screen learned the new file's path from the server's broadcast.
        assertEquals(photos[0].getPath(), activity.lastFilePath);

        click(R.id.gallery_preview_view);
        Intent slider = nextActivity();
        assertEquals(GallerySliderActivity.class.getName(), slider.getComponent().getClassName());
        // The slider is opened on the database row of the photo just taken.
        assertEquals(db.getMedia(photos[0].getPath()).getId(), slider.getLongExtra("imageID", -1));
    }

    @Test
    public void longPressTakesABurstTheThumbnailShowsItAndTheSelfTimerCountsDownBeforeThePhoto() throws Exception {
        start(launcher(), IFJPhotoCamera.class);
        View shutter = view(R.id.camera_take_photo_button);
        // A long click on the shutter starts the burst, and the ACTION_UP a second later ends it.
        assertTrue(shutter.performLongClick());
        idle(1000);
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(1000);
        File[] bursts = FJSysMedia.getMediaStorageDir().listFiles((dir, name) -> name.startsWith("BURST_"));
        assertEquals(1, bursts.length);
        int frames = bursts[0].list().length;
        assertTrue(frames > 1);
        // After one more second the frame count has not grown, so the burst stopped when the
        // finger lifted.
        idle(1000);
        assertEquals(frames, bursts[0].list().length);
        // announced once, by its folder, under which the server reports it
        assertEquals(bursts[0].getPath(), scan(handedToMediaServer()));
        // The whole burst produced one notification, so a second read of the queue finds none.
        assertNull(handedToMediaServer());
        click(R.id.gallery_preview_view);
        MediaDataSource db = new MediaDataSource(app);
        db.open();
        assertEquals(db.getMedia(bursts[0].getPath()).getId(), nextActivity().getLongExtra("imageID", -1));

        // One click on the countdown button selects the three-second timer.
        click(CameraInterfaceLayout.CND_BUTTON_ID);
        assertEquals(CameraTimerEnum.SEC_3, camera().getCountdown());
        click(R.id.camera_take_photo_button);
        assertEquals(View.VISIBLE, view(R.id.camera_timer).getVisibility());
        // The timer is still counting, and the burst's frames do not count because they sit in
        // their subfolder.
        assertEquals(0, captures(".jpg").length);
        // The click already idled 1100 ms and this adds 2600 ms, 3700 ms in all, which passes the
        // three-second countdown.
        idle(2500);
        assertEquals(1, captures(".jpg").length);
    }

    @Test
    public void recordPauseResumeAndStopHandTheVideoToTheMediaServer() {
        start(launcher(), IFJVideoCamera.class);
        IFJVideoCamera camera = fragment.getCamera();
        click(R.id.camera_start_rec_button);
        assertTrue(camera.isRecording());
        // announced before it is recorded
        String video = handedToMediaServer().getStringExtra("notification_path");
        assertTrue(video, video.endsWith(".mp4"));
        // The recording timer and the pause button appear only while recording.
        assertEquals(View.VISIBLE, view(R.id.camera_rec_timer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.camera_pause_rec_button).getVisibility());
        click(R.id.camera_pause_rec_button);
        assertTrue(camera.isRecordingPaused());
        // The same button toggles pause off again, and recording carries on.
        click(R.id.camera_pause_rec_button);
        assertFalse(camera.isRecordingPaused());
        assertTrue(camera.isRecording());
        // The record button also stops the recording, which hides its timer.
        click(R.id.camera_start_rec_button);
        assertFalse(camera.isRecording());
        assertEquals(View.GONE, view(R.id.camera_rec_timer).getVisibility());
    }

    @Test
    public void optionButtonsReachTheCameraAndPersistWhereTheCodeKeepsThem() {
        start(launcher(), IFJPhotoCamera.class);
        IFJPhotoCamera photo = fragment.getCamera();
        click(R.id.camera_photo_flash_button);
        // One click moves the photo flash away from OFF, and the new mode is written to the
        // preferences.
        assertNotEquals(PhotoCameraFlashModeEnum.OFF, photo.getPhotoFlashMode());
        assertEquals(photo.getPhotoFlashMode(), persisted(CameraPropertyEnum.PHOTOFLASHMODE, PhotoCameraFlashModeEnum.OFF));
        click(R.id.camera_options_button);
        assertEquals(View.VISIBLE, view(R.id.camera_options_panel).getVisibility());
        // The first entry of the options panel switches the preview grid to NORMAL.
        assertTrue(((ViewGroup) view(R.id.camera_options_panel)).getChildAt(0).performClick());
        idle(500);
        assertEquals(CameraPreviewGridEnum.NORMAL, photo.getGrid());
        assertEquals(CameraPreviewGridEnum.NORMAL, persisted(CameraPropertyEnum.GRID, CameraPreviewGridEnum.NONE));
        // Burst and HDR are plain toggles; each one lands on the camera and in the preferences.
        click(CameraInterfaceLayout.BURST_BUTTON_ID);
        assertTrue(photo.getBurstEnable());
        assertEquals(true, persisted(CameraPropertyEnum.BURST, false));
        click(CameraInterfaceLayout.HDR_BUTTON_ID);
        assertTrue(photo.getHDREnable());
        assertEquals(true, persisted(CameraPropertyEnum.HDR, false));
        click(CameraInterfaceLayout.WB_BUTTON_ID);
        // the popup lists the modes the camera reports, in the order auto, cloudy, daylight
        assertTrue(((ViewGroup) view(9992)).getChildAt(2).performClick());
        idle(500);
        assertEquals(CameraWBalanceEnum.DAYLIGHT, photo.getWBalance());
        assertEquals(CameraWBalanceEnum.DAYLIGHT, persisted(CameraPropertyEnum.WBALANCEMODE, CameraWBalanceEnum.AUTO));

        // Switching to the front camera reopens it, and it has to reach preview again.
        click(R.id.camera_change_position_button);
        assertEquals(CameraPositionEnum.FRONT_CAMERA, camera().getCameraPosition());
        assertTrue(camera().getStates().contains(CameraStateEnum.PREVIEW));

        // Changing the camera type also saves the video camera as the last used class, the value
        // start() sets before a launch.
        click(R.id.camera_change_camera_button);
        assertEquals(FJCameraHelper.CameraTypeEnum.VIDEO_CAMERA, fragment.getCameraType());
        assertEquals(IFJVideoCamera.class, SettingsHelper.getInstance(app).getLastCameraClass());
        IFJVideoCamera video = fragment.getCamera();
        assertTrue(video.getStates().contains(CameraStateEnum.PREVIEW));
        click(R.id.camera_video_flash_button);
        // A single click turns the video flash ON.
        assertEquals(VideoCameraFlashModeEnum.ON, video.getVideoFlashMode());
        click(CameraInterfaceLayout.MIC_BUTTON_ID);
        // The microphone toggle lives on the interface layout, not on the camera.
        assertFalse(fragment.getCameraInterfaceLayout().mRecAudio);
        click(CameraInterfaceLayout.MOTION_BUTTON_ID);
        // One click of the motion button selects the low speed, which is persisted and makes the
        // session's request ask for an AE range of 30 to 120 fps.
        assertEquals(CameraVideoSpeedEnum.SPEED_LOW, video.getVideoSpeed());
        assertEquals(CameraVideoSpeedEnum.SPEED_LOW, persisted(CameraPropertyEnum.VIDEOSPEED, CameraVideoSpeedEnum.SPEED_NORMAL));
        assertEquals(new Range<>(30, 120), CameraHost.Session.last.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        // normal speed puts back the preview's own range
        click(CameraInterfaceLayout.MOTION_BUTTON_ID);
        assertEquals(CameraVideoSpeedEnum.SPEED_NORMAL, video.getVideoSpeed());
        // Null means the key is not set in the request at all.
        assertNull(CameraHost.Session.last.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
    }

    @Test
    public void tapDragSwipeZoomAndManualExposureReachTheCamera() {
        start(launcher(), IFJPhotoCamera.class);
        View preview = (View) fragment.getCameraPreview();
        // Event times are taken from uptimeMillis so the 50 ms between down and up reads as a
        // short tap.
        long t = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 200, 0));
        idle(0);
        assertTrue(camera().getFocusExposureGainActive());
        // Remembered so the drag below can be shown to move the focus region.
        Object tapped = CameraHost.Session.last.get(CaptureRequest.CONTROL_AF_REGIONS)[0];

        View focus = (View) fragment.getRegisteredComponents().get(FocusImageView.NAME);
        // Started, drop and ended, in that order and carrying the focus view as local state, move
        // the focus point to 500, 350.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
            fragment.onDrag(preview, DragEventBuilder.newBuilder().setAction(action).setX(500).setY(350).setLocalState(focus).build());
        idle(0);
        assertNotEquals(tapped, CameraHost.Session.last.get(CaptureRequest.CONTROL_AF_REGIONS)[0]);

        // a quick swipe along the preview's short side steps the exposure gain
        t = SystemClock.uptimeMillis();
        // In this 800 x 480 landscape layout the short side is vertical; five moves of 50 px every
        // 10 ms carry the finger from y 100 to y 350 in 50 ms.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int i = 1; i <= 5; i++)
            preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 300, 100 + 50 * i, 0));
        idle(0);
        assertNotEquals(0, camera().getFocusExposureGain());

        PreviewZoomImageView zoom = (PreviewZoomImageView) fragment.getRegisteredComponents().get(PreviewZoomImageView.NAME);
        // The zoom control is shown before its progress is set; a progress of 10 has to give a
        // zoom of 2.
        zoom.show();
        idle(0);
        zoom.setProgress(10);
        idle(200);
        assertEquals(2f, camera().getZoom(), 0.01f);

        // The exposure switch turns auto exposure off, so the ISO and shutter bars then set the
        // values directly.
        click(R.id.camera_options_panel_exposure_switch_id);
        assertFalse(camera().getAutoExposure());
        int iso = camera().getExposureIso();
        long shutter = camera().getExposureTime();
        SeekBar isoBar = (SeekBar) view(R.id.compensation_seekbar_id);
        isoBar.setProgress(isoBar.getMax());
        SeekBar shutterBar = (SeekBar) view(R.id.shutter_seekbar_id);
        // Moves the shutter bar to whichever end it is not at, so its value changes whatever it
        // started from: 0 goes to max, anything else to 0.
        shutterBar.setProgress(shutterBar.getProgress() == 0 ? shutterBar.getMax() : 0);
        idle(0);
        assertNotEquals(iso, camera().getExposureIso());
        assertNotEquals(shutter, camera().getExposureTime());
    }

    @Test
    public void aChoiceOnAnOptionIndicatorReachesTheCameraAsTheOptionsPanelsButtonDoes() {
        start(launcher(), IFJPhotoCamera.class);
        click(CameraInterfaceLayout.WB_BUTTON_ID);
        ViewGroup popup = (ViewGroup) view(9992);
        // The popup's second entry sets cloudy, so the indicator appears showing that mode.
        assertTrue(popup.getChildAt(1).performClick());
        idle(500);
        // the indicator shows cloudy; a tap on it takes the next mode, daylight, as the button's popup does
        View indicator = view(R.id.camera_options_info_panel).findViewWithTag("WB");
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertTrue(indicator.performClick());
        idle(500);
        assertEquals(CameraWBalanceEnum.DAYLIGHT, camera().getWBalance());
        assertEquals(CameraWBalanceEnum.DAYLIGHT, persisted(CameraPropertyEnum.WBALANCEMODE, CameraWBalanceEnum.AUTO));
        // Tapping the indicator moved the popup's selection to its third entry as well, and the
        // options button stays usable.
        assertTrue(popup.getChildAt(2).isSelected());
        assertTrue(view(CameraInterfaceLayout.WB_BUTTON_ID).isEnabled());
    }

    private boolean key(int code) {
        // Down and up are both sent, the way a key press arrives, and the handled flag of the down
        // event is returned.
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(1000);
        return handled;
    }

    @Test
    public void volumeKeysFollowTheSettingTheFocusKeyShootsTheMenuKeyTogglesTheMenu() {
        start(launcher(), IFJPhotoCamera.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Under the default setting volume up neither takes a photo nor zooms.
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertNull(handedToMediaServer());
        assertEquals(1f, camera().getZoom(), 0.01f);

        // Setting "1" makes a volume key shoot, so a notification reaches the queue.
        prefs.edit().putString(SettingsHelper.VOLUME_KEYS, "1").commit();
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertNotNull(handedToMediaServer());

        prefs.edit().putString(SettingsHelper.VOLUME_KEYS, "2").commit();
        // Setting "2" turns volume up into zoom, one step from 1.0 to 1.1, with no capture.
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(1.1f, camera().getZoom(), 0.01f);
        assertNull(handedToMediaServer());

        // The focus key shoots whatever the volume setting is.
        assertTrue(key(KeyEvent.KEYCODE_FOCUS));
        assertNotNull(handedToMediaServer());

        // The menu key opens the left menu and closes it again.
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(activity.threeBirdsLayout.isLeftSelected());
        key(KeyEvent.KEYCODE_MENU);
        assertFalse(activity.threeBirdsLayout.isLeftSelected());
    }

    @Test
    public void leftMenuOpensClosesAndItsEntriesLeadToTheirScreens() {
        start(launcher(), IFJVideoCamera.class);
        click(R.id.main_menu_button);
        assertTrue(activity.threeBirdsLayout.isLeftSelected());
        assertEquals(View.VISIBLE, view(R.id.camera_menu_id).getVisibility());
        // Back closes an open left menu instead of leaving the screen.
        activity.onBackPressed();
        idle(1000);
        assertFalse(activity.threeBirdsLayout.isLeftSelected());

        click(R.id.main_menu_button);
        click(R.id.layout_gallery_id);
        assertEquals(GalleryActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The movie maker entry opens the gallery with EXTRA_MOVIE_MAKER set.
        click(R.id.layout_movieMaker_id);
        Intent movieMaker = nextActivity();
        assertEquals(GalleryActivity.class.getName(), movieMaker.getComponent().getClassName());
        assertTrue(movieMaker.getBooleanExtra(GalleryActivity.EXTRA_MOVIE_MAKER, false));
        click(R.id.settings_button);
        assertEquals(SettingsActivity.class.getName(), nextActivity().getComponent().getClassName());

        // With nothing bought, the purchases entry shows a dialog that says so, and the paspartou
        // button shows a toast.
        click(R.id.layout_purchases_id);
        Dialog purchases = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.screen_nothing_bought),
                ((TextView) purchases.findViewById(android.R.id.message)).getText().toString());
        purchases.dismiss();
        click(R.id.paspartou_button);
        assertEquals(app.getString(R.string.screen_passpartou_not_bought), ShadowToast.getTextOfLatestToast());

        // a camera chosen in the menu starts, then the menu closes
        click(R.id.layout_photo_id);
        assertEquals(FJCameraHelper.CameraTypeEnum.PHOTO_CAMERA, fragment.getCameraType());
        assertTrue(camera().getStates().contains(CameraStateEnum.PREVIEW));
        assertFalse(activity.threeBirdsLayout.isLeftSelected());
    }

    @Test
    public void captureIntentsStartWithTheCloseButtonInsteadOfTheMenu() {
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            Intent intent = new Intent(action);
            // The manifest routes each capture action to this activity.
            assertEquals(CameraMainActivity.class.getName(),
                    app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            start(intent, IFJVideoCamera.class);
            assertTrue(camera().getStates().contains(CameraStateEnum.PREVIEW));
            // Under a capture intent the close button replaces the menu, and the settings and
            // paspartou buttons are gone.
            assertEquals(View.VISIBLE, view(R.id.main_close_button).getVisibility());
            assertEquals(View.GONE, view(R.id.settings_button).getVisibility());
            assertEquals(View.GONE, view(R.id.paspartou_button).getVisibility());
            // performClick returns false when no click listener is set, so the menu button does
            // nothing here.
            assertFalse(view(R.id.main_menu_button).performClick());
            key(KeyEvent.KEYCODE_MENU);
            assertFalse(activity.threeBirdsLayout.isLeftSelected());
            click(R.id.main_close_button);
            assertTrue(activity.isFinishing());
            // This activity is torn down before the loop starts the next one; controller stays
            // non-null, so the cameras are not added again.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void imageCaptureWritesThePhotoToTheCallersUriOrHandsBackASmallBitmap() throws Exception {
        Uri output = Uri.parse("content://com.example.caller/photo.jpg");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Whatever the screen writes to this Uri through the content resolver ends up in the
        // written buffer.
        shadowOf(app.getContentResolver()).registerOutputStream(output, written);
        // the video camera was used last, but an image capture opens the photo camera
        start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output), IFJVideoCamera.class);
        click(R.id.camera_take_photo_button);
        String photo = scan(handedToMediaServer());
        click(R.id.gallery_preview_view);
        // Under a capture intent the thumbnail opens an ACTION_VIEW intent instead of the slider.
        assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());
        click(R.id.main_close_button);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The caller's Uri received the same bytes the saved photo holds.
        assertArrayEquals(Files.readAllBytes(new File(photo).toPath()), written.toByteArray());
        controller.pause().stop().destroy();
        // a new server: within the same second the next photo has the same name, which a running
        // server would not scan twice
        server.destroy();
        server = null;

        // Without EXTRA_OUTPUT the result instead carries a Bitmap under "data".
        start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), IFJVideoCamera.class);
        click(R.id.camera_take_photo_button);
        scan(handedToMediaServer());
        click(R.id.main_close_button);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getParcelableExtra("data") instanceof Bitmap);
    }

    @Test
    public void videoCaptureHandsBackTheVideosContentUri() throws Exception {
        // The photo class was the one selected, but a video capture intent still records.
        start(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), IFJPhotoCamera.class);
        click(R.id.camera_start_rec_button);
        // The notification is read at the start of recording, before the second click stops it.
        Intent handed = handedToMediaServer();
        click(R.id.camera_start_rec_button);
        // what the recorder wrote
        Files.write(new File(handed.getStringExtra("notification_path")).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        String video = scan(handed);
        // another app, without the app's permission, can't make another file the capture
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // A SCAN_COMPLETE broadcast from the other package names a file that is not the capture.
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("com.zennovia.broadcast.action.SCAN_COMPLETE")
                .putExtra("notification_path", new File(FJSysMedia.getMediaStorageDir(), "other.mp4").getPath()));
        idle(0);
        // The recorded video is still there after the other app's broadcast.
        assertTrue(new File(video).exists());
        click(R.id.main_close_button);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result points at the video through the app's file provider, by its own file name,
        // and grants the caller read access.
        assertEquals("com.zennovia.camera.files", result.getData().getAuthority());
        assertEquals(new File(video).getName(), result.getData().getLastPathSegment());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void onALegacyDeviceWithoutARecordingProfileTheVideoCameraOpensAndRecordingSaysItCannotStart() {
        level = CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        // Both take effect only because they are set before the first start().
        recordingProfiles = false;
        start(launcher(), IFJPhotoCamera.class);
        // switching to the video camera, whose preview surface then comes again
        click(R.id.camera_change_camera_button);
        // The video camera's new preview needs its surface again before it can preview.
        surfaceComesUp();
        idle(1000);
        IFJVideoCamera video = fragment.getCamera();
        assertEquals(FJCameraHelper.CameraTypeEnum.VIDEO_CAMERA, fragment.getCameraType());
        assertTrue(video.getStates().contains(CameraStateEnum.PREVIEW));
        click(R.id.camera_start_rec_button);
        assertFalse(video.isRecording());
        // Recording refuses to start and says so in a toast.
        assertEquals(app.getString(R.string.sStartRecordingError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onALegacyDeviceTheScreenPreviewsOnASurfaceViewTakesPhotosAndRecords() throws Exception {
        level = CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        // the old API previews at 320 x 240, which the back camera records at
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_QVGA, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_QVGA, 2, 2, 1000000, 30, 320, 240, 3, 96000, 44100, 1));
        start(launcher(), IFJPhotoCamera.class);
        // On a legacy device the preview is a SurfaceView and the camera runs on the old API.
        assertTrue(fragment.getCameraPreview() instanceof CameraPreviewSurfaceView);
        assertTrue(camera().usingLegacyApi());
        assertTrue(camera().getStates().contains(CameraStateEnum.PREVIEW));
        assertEquals(View.VISIBLE, view(R.id.camera_take_photo_button).getVisibility());
        click(R.id.camera_take_photo_button);
        File[] photos = captures(".jpg");
        assertEquals(1, photos.length);
        assertEquals(16, new ExifInterface(photos[0].getPath()).getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
        // The photo's notification is consumed here, so the read after recording finds the video's
        // instead.
        assertEquals(photos[0].getPath(), handedToMediaServer().getStringExtra("notification_path"));

        click(R.id.camera_change_camera_button);
        IFJVideoCamera video = fragment.getCamera();
        surfaceComesUp();
        idle(1000);
        // The video camera also ends up on the old API after the switch.
        assertTrue(video.usingLegacyApi());
        click(R.id.camera_start_rec_button);
        assertTrue(video.isRecording());
        click(R.id.camera_start_rec_button);
        assertFalse(video.isRecording());
        String path = handedToMediaServer().getStringExtra("notification_path");
        assertTrue(path, path.endsWith(".mp4"));
    }

    @Test
    public void onALegacyDeviceListingIsoValuesTheManualExposureBarOffersThemInOrderAndSetsTheChosenOne() {
        level = CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
        start(launcher(), IFJPhotoCamera.class);
        click(R.id.camera_options_panel_exposure_switch_id);
        assertFalse(camera().getAutoExposure());
        SeekBar isoBar = (SeekBar) view(R.id.compensation_seekbar_id);
        TextView value = (TextView) view(R.id.compensation_seekbar_text_id);
        StringBuilder offered = new StringBuilder();
        // Each step of the ISO bar is visited once and the label it shows is collected, so the
        // order of the values is checked as well as the values themselves.
        for (int i = 0; i <= isoBar.getMax(); i++) {
            isoBar.setProgress(i);
            offered.append(value.getText()).append(' ');
        }
        assertEquals("100 400 800 ", offered.toString());
        idle(0);
        // The last step chosen, 800, is what the old-API camera's parameters report for "iso".
        assertEquals("800", android.hardware.Camera.open(0).getParameters().get("iso"));
    }
}
