package com.zennovia.media.Camera;

import static com.zennovia.media.Camera.CameraDevices.deliverFrame;
import static com.zennovia.media.Camera.CameraDevices.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;

import com.zennovia.media.Camera.Helpers.FJCameraConsts;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraPositionEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraPropertyEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraSupportEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraTimerEnum;
import com.zennovia.media.Camera.Helpers.FJSysMedia;
import com.zennovia.media.Camera.Interfaces.IFJPhotoCamera;
import com.zennovia.media.Camera.Interfaces.IFJVideoCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.EnumSet;

/** The jobs of the camera2 engine, with Robolectric's camera service as the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDevices.JpegImageReader.class)
public class FJCameraTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CameraDevices.Events events = new CameraDevices.Events();
    private FJCamera camera;

    @Before
    public void setUp() {
        CameraDevices.addCameras(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (camera != null)
            camera.release();
    }

    /** Opened and previewing the way FJUICameraFragment.startCamera drives it. */
    private FJCamera start(Class<?> type) {
        camera = new FJCamera(app).Get(type == IFJPhotoCamera.class ? FJCameraConsts.DEFAULT_PHOTO_CAMERA_ID
                : FJCameraConsts.DEFAULT_VIDEO_CAMERA_ID, type);
        events.attach(camera);
        camera.close();
        camera.init();
        camera.open();
        camera.setPreviewTexture(CameraDevices.textureView());
        camera.startPreview();
        idle(camera);
        return camera;
    }

    private static File[] photos() {
        return FJSysMedia.getMediaStorageDir().listFiles((dir, name) -> name.endsWith(".jpg"));
    }

    @Test
    public void opensAndPreviewsOnTheTextureView() {
        start(IFJPhotoCamera.class);
        assertEquals(EnumSet.of(CameraStateEnum.INITIALIZED, CameraStateEnum.OPENED, CameraStateEnum.PREVIEW), camera.getStates());
        assertEquals(Arrays.asList("onInit", "onOpened", "onPreviewConfigured", "onPreviewStarted"),
                events.only("onInit", "onOpened", "onPreviewConfigured", "onPreviewStarted"));
        assertEquals("0", ((CameraDevice) events.last("onOpened")[0]).getId());
    }

    @Test
    public void withoutPermissionsAsksForThemInsteadOfOpening() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        start(IFJVideoCamera.class);
        assertFalse(camera.getStates().contains(CameraStateEnum.OPENED));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                (String[]) events.last("onSecurityPermissionsNeeded")[0]);
        assertFalse(events.names.contains("onOpened"));
    }

    @Test
    public void takePhotoWritesTheJpegWithOrientationAndLocation() throws Exception {
        start(IFJPhotoCamera.class);
        Location location = new Location("gps");
        location.setLatitude(48.5);
        location.setLongitude(-2.25);
        camera.takePhoto(270, location);
        deliverFrame(camera);

        File[] photos = photos();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().startsWith("FJIMG_"));
        ExifInterface exif = new ExifInterface(photos[0].getPath());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(48.5f, latLong[0], 0.001f);
        assertEquals(-2.25f, latLong[1], 0.001f);
        assertEquals(Arrays.asList("onBeforeTakePhoto", "onAfterTakePhoto"), events.only("onBeforeTakePhoto", "onAfterTakePhoto"));
        assertEquals(Arrays.asList(photos[0].getPath()), CameraDevices.mediaServerNotices());
    }

    @Test
    public void countdownTicksThenShootsAndCancelLeavesNoFile() throws Exception {
        start(IFJPhotoCamera.class);
        camera.setCountdown(CameraTimerEnum.SEC_3);
        camera.takePhoto(0, null);
        assertTrue(camera.activeCountdown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        deliverFrame(camera);
        assertEquals(Arrays.asList("onCountdownStart", "onCountdownTick", "onCountdownTick", "onCountdownTick", "onCountdownExpired", "onBeforeTakePhoto", "onAfterTakePhoto"),
                events.only("onCountdownStart", "onCountdownTick", "onCountdownExpired", "onBeforeTakePhoto", "onAfterTakePhoto"));
        assertEquals(3000L, events.args.get(events.names.indexOf("onCountdownTick"))[0]);
        assertEquals(false, events.last("onCountdownExpired")[0]);
        assertEquals(1, photos().length);

        camera.takePhoto(0, null);
        camera.cancelCountdown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(true, events.last("onCountdownExpired")[0]);
        assertFalse(camera.activeCountdown());
        assertEquals(1, photos().length);
    }

    @Test
    public void burstNumbersItsFilesInOneFolderUntilCancelled() throws Exception {
        start(IFJPhotoCamera.class);
        camera.takePhotoBurst(0, null);
        for (int i = 0; i < 3; i++) {
            deliverFrame(camera);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FJCameraBase.BURST_INTERVAL));
        }
        camera.cancelBurst();
        idle(camera);
        assertFalse(camera.activeBurst());
        File[] folders = FJSysMedia.getMediaStorageDir().listFiles((dir, name) -> name.startsWith("BURST_"));
        assertEquals(1, folders.length);
        String[] frames = folders[0].list((dir, name) -> name.endsWith(".jpg"));
        Arrays.sort(frames);
        assertEquals(3, frames.length);
        for (int i = 0; i < 3; i++)
            assertTrue(frames[i], frames[i].endsWith("_" + (i + 1) + ".jpg"));
        assertEquals(Arrays.asList(folders[0].getPath() + " " + FJCameraBase.BURST_INTERVAL), CameraDevices.mediaServerNotices());
        assertEquals(Arrays.asList("onBeforeTakePhoto", "onTakeBurstPhoto", "onTakeBurstPhoto", "onTakeBurstPhoto", "onAfterTakePhoto"),
                events.only("onBeforeTakePhoto", "onTakeBurstPhoto", "onAfterTakePhoto"));
    }

    @Test
    public void recordsPausesResumesAndStopsIntoTheVideoFile() {
        start(IFJVideoCamera.class);
        camera.startRecording(0, null, false);
        idle(camera);
        assertTrue(camera.isRecording());
        ShadowMediaRecorder recorder = shadowOf(camera.mRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        String path = recorder.getOutputPath();
        assertTrue(path, new File(path).getName().matches("FJVID_.*\\.mp4"));
        assertEquals(FJSysMedia.getMediaStorageDir().getPath(), new File(path).getParent());
        camera.pauseRecording();
        assertTrue(camera.isRecordingPaused());
        camera.resumeRecording();
        camera.stopRecording();
        idle(camera);
        assertNull(camera.mRecorder);
        assertEquals(Arrays.asList(path), CameraDevices.mediaServerNotices());
        assertTrue(camera.getStates().contains(CameraStateEnum.PREVIEW));
        assertEquals(Arrays.asList("onBeforeStartRecording", "onStartRecording", "onBeforePauseRecording", "onPauseRecording",
                        "onBeforeResumeRecording", "onResumeRecording", "onBeforeStopRecording", "onStopRecording"),
                events.only("onBeforeStartRecording", "onStartRecording", "onBeforePauseRecording", "onPauseRecording",
                        "onBeforeResumeRecording", "onResumeRecording", "onBeforeStopRecording", "onStopRecording", "onRecorderError"));
    }

    @Test
    public void frontPositionReopensOnTheFrontCameraWithoutFlash() {
        start(IFJPhotoCamera.class);
        assertTrue(camera.hasSupport(CameraSupportEnum.FLASH));
        camera.setCameraPosition(CameraPositionEnum.FRONT_CAMERA);
        idle(camera);
        assertEquals("1", ((CameraDevice) events.last("onOpened")[0]).getId());
        assertArrayEquals(new Object[]{CameraPropertyEnum.POSITION, CameraPositionEnum.BACK_CAMERA, CameraPositionEnum.FRONT_CAMERA},
                events.last("onPropertyChanged"));
        assertTrue(camera.getStates().contains(CameraStateEnum.PREVIEW));
        assertFalse(camera.hasSupport(CameraSupportEnum.FLASH));
    }
}
