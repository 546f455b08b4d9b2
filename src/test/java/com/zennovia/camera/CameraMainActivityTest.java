package com.zennovia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennovia.camera.Fragments.CameraFragment;
import com.zennovia.camera.Helpers.SettingsHelper;
import com.zennovia.camera.Layouts.CameraInterfaceLayout;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * The camera screen's jobs, each started from the launcher (or a capture) intent the way the app
 * is started, on a device with a back and a front camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = {CameraHost.Session.class, CameraHost.JpegReader.class,
        FJMediaServerTest.ShadowMediaStoreScan.class})
public class CameraMainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CameraMainActivity> controller;
    private CameraMainActivity activity;
    private CameraFragment fragment;
    private ServiceController<FJMediaServer> server;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraHost.addCameras();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.destroy();
        SQLiteHelper.getInstance(app).close();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Launches the screen and lets the preview surface come up, the way the device does. */
    private void start(Intent intent, Class<? extends IFJCameraBase> camera) {
        SettingsHelper.getInstance(app).setLastCameraClass(camera);
        SettingsHelper.getInstance(app).setLastTemplateID(camera == IFJPhotoCamera.class ?
                FJCameraConsts.DEFAULT_PHOTO_CAMERA_ID : FJCameraConsts.DEFAULT_VIDEO_CAMERA_ID);
        controller = Robolectric.buildActivity(CameraMainActivity.class, intent).setup();
        activity = controller.get();
        fragment = (CameraFragment) activity.getFragmentManager().findFragmentByTag(CameraFragment.NAME);
        CameraPreviewTextureView preview = (CameraPreviewTextureView) fragment.getCameraPreview();
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.onSurfaceTextureAvailable(texture, 1280, 720);
        idle(1000);
    }

    /** Lets the main thread and the camera, request and media server threads run for ms. */
    private static void idle(long ms) {
        for (long t = 0; t <= ms; t += 100) {
            for (int i = 0; i < 3; i++)
                for (Looper looper : ShadowLooper.getAllLoopers())
                    if (looper.getThread().isAlive())
                        shadowOf(looper).idle();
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
        assertTrue(view(id).performClick());
        idle(1000);
    }

    private <T> T persisted(CameraPropertyEnum property, T def) {
        return FJCameraHelper.GetPropery(FJCameraHelper.GetCameraPreferences(app, null), property, def,
                fragment.getTemplateID());
    }

    private static File[] captures(String suffix) {
        return FJSysMedia.getMediaStorageDir().listFiles((dir, name) -> name.endsWith(suffix));
    }

    /** What the camera handed to the media server: the path of its file. */
    private Intent handedToMediaServer() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (FJMediaServer.ACTION_ADD_SCAN_NOTIFICATION.equals(intent.getAction()))
                return intent;
        return null;
    }

    private Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsThePreviewAndItsControlsAndStartsTheMediaServer() {
        start(launcher(), IFJVideoCamera.class);
        assertTrue(camera().getStates().contains(CameraStateEnum.PREVIEW));
        assertEquals(View.GONE, fragment.getCoverLayout().getVisibility());
        for (int id : new int[]{R.id.camera_start_rec_button, R.id.main_menu_button, R.id.gallery_preview_view,
                R.id.camera_change_camera_button, R.id.camera_change_position_button, R.id.camera_options_button})
            assertEquals(View.VISIBLE, view(id).getVisibility());
        assertEquals(View.GONE, view(R.id.main_close_button).getVisibility());
        assertEquals(FJMediaServer.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void withoutPermissionsTheRequestIsMadeRefusingShowsTheDialogGrantingStartsTheCamera() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        start(launcher(), IFJVideoCamera.class);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(camera().getStates().contains(CameraStateEnum.OPENED));

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(999, asked, denied);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(999, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(1000);
        assertTrue(camera().getStates().contains(CameraStateEnum.PREVIEW));

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPhotoIsSavedAndScannedAndTheThumbnailOfItOpensTheSlider() throws Exception {
        start(launcher(), IFJPhotoCamera.class);
        // the system runs the media server the screen started
        server = Robolectric.buildService(FJMediaServer.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        click(R.id.camera_take_photo_button);
        File[] photos = captures(".jpg");
        assertEquals(1, photos.length);
        Intent handed = handedToMediaServer();
        assertEquals(photos[0].getPath(), handed.getStringExtra("notification_path"));

        server.withIntent(handed).startCommand(0, 2);
        // the write event of the file, which the server watches for
        server.withIntent(new Intent(app, FJMediaServer.class).setAction(FJMediaServer.ACTION_SCAN)
                .putExtra("full_path", photos[0].getPath()).putExtra("action", "modify")).startCommand(0, 3);
        MediaDataSource db = new MediaDataSource(app);
        db.open();
        for (int i = 0; i < 50 && (db.getMedia(photos[0].getPath()) == null
                || db.getMedia(photos[0].getPath()).getThumbnailId() == null); i++)
            idle(100);
        idle(500);
        assertEquals(photos[0].getPath(), activity.lastFilePath);

        click(R.id.gallery_preview_view);
        Intent slider = nextActivity();
        assertEquals(GallerySliderActivity.class.getName(), slider.getComponent().getClassName());
        assertEquals(db.getMedia(photos[0].getPath()).getId(), slider.getLongExtra("imageID", -1));
    }

    @Test
    public void longPressTakesABurstAndTheSelfTimerCountsDownBeforeThePhoto() {
        start(launcher(), IFJPhotoCamera.class);
        View shutter = view(R.id.camera_take_photo_button);
        assertTrue(shutter.performLongClick());
        idle(1000);
        shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(1000);
        File[] bursts = FJSysMedia.getMediaStorageDir().listFiles((dir, name) -> name.startsWith("BURST_"));
        assertEquals(1, bursts.length);
        int frames = bursts[0].list().length;
        assertTrue(frames > 1);
        idle(1000);
        assertEquals(frames, bursts[0].list().length);

        click(CameraInterfaceLayout.CND_BUTTON_ID);
        assertEquals(CameraTimerEnum.SEC_3, camera().getCountdown());
        click(R.id.camera_take_photo_button);
        assertEquals(View.VISIBLE, view(R.id.camera_timer).getVisibility());
        assertEquals(0, captures(".jpg").length);
        idle(2500);
        assertEquals(1, captures(".jpg").length);
    }

    @Test
    public void recordPauseResumeAndStopHandTheVideoToTheMediaServer() {
        start(launcher(), IFJVideoCamera.class);
        IFJVideoCamera camera = fragment.getCamera();
        click(R.id.camera_start_rec_button);
        assertTrue(camera.isRecording());
        assertEquals(View.VISIBLE, view(R.id.camera_rec_timer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.camera_pause_rec_button).getVisibility());
        click(R.id.camera_pause_rec_button);
        assertTrue(camera.isRecordingPaused());
        click(R.id.camera_pause_rec_button);
        assertFalse(camera.isRecordingPaused());
        assertTrue(camera.isRecording());
        click(R.id.camera_start_rec_button);
        assertFalse(camera.isRecording());
        assertEquals(View.GONE, view(R.id.camera_rec_timer).getVisibility());
        String video = handedToMediaServer().getStringExtra("notification_path");
        assertTrue(video, video.endsWith(".mp4"));
    }
}
