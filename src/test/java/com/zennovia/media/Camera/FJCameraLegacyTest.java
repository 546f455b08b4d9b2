package com.zennovia.media.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.hardware.camera2.CameraMetadata;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;

import com.zennovia.media.Camera.Helpers.FJCameraConsts;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraPositionEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraWBalanceEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.PhotoCameraFlashModeEnum;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** The jobs of the legacy engine, with Robolectric's android.hardware.Camera as the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FJCameraLegacyTest.JpegCamera.class)
public class FJCameraLegacyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CameraDevices.Events events = new CameraDevices.Events();
    private final SurfaceView surfaceView = new SurfaceView(app);
    private FJCameraLegacy camera;

    /** A camera whose pictures are the JPEG given. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static byte[] next;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(next, null);
        }
    }

    @Before
    public void setUp() {
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        Camera device = Camera.open(0);
        Camera.Parameters p = device.getParameters();
        p.set("whitebalance-values", "auto,daylight");
        p.set("zoom-supported", "true");
        p.set("max-zoom", "2");
        p.set("zoom-ratios", "100,150,200");
        device.setParameters(p);
        device.release();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_QVGA,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_QVGA, 2, 2, 1000000, 30, 320, 240, 3, 96000, 44100, 1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (camera != null)
            camera.release();
    }

    private FJCameraLegacy start(Class<?> type) {
        camera = new FJCameraLegacy(app).Get(type == IFJPhotoCamera.class ? FJCameraConsts.DEFAULT_PHOTO_CAMERA_ID
                : FJCameraConsts.DEFAULT_VIDEO_CAMERA_ID, type);
        events.attach(camera);
        camera.close();
        camera.init();
        camera.open();
        camera.setPreviewSurfaceView(surfaceView);
        camera.startPreview();
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    private Camera device() {
        return ReflectionHelpers.getField(camera, "mCamera");
    }

    @Test
    public void legacyDevicePreviewsOnTheSurfaceView() {
        CameraDevices.addCameras(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        assertTrue(FJCameraHelper.IsLegacy(app, FJCameraConsts.DEFAULT_PHOTO_CAMERA_ID));
        start(IFJPhotoCamera.class);
        assertTrue(camera.usingLegacyApi());
        assertTrue(camera.getStates().contains(CameraStateEnum.PREVIEW));
        assertTrue(shadowOf(device()).isPreviewing());
        assertSame(surfaceView.getHolder(), shadowOf(device()).getPreviewDisplay());
        for (int i = 0; i < 3; i++)
            shadowOf(device()).invokePreviewCallback(new byte[8]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onOpened", "onPreviewConfigured", "onPreviewStarted", "onFirstFramesPassed"),
                events.only("onOpened", "onPreviewConfigured", "onPreviewStarted", "onFirstFramesPassed"));
    }

    @Test
    public void takePhotoWritesTheReturnedJpeg() throws Exception {
        start(IFJPhotoCamera.class);
        JpegCamera.next = CameraDevices.jpeg();
        camera.takePhoto(0, null);
        shadowOf(Looper.getMainLooper()).idle();
        File[] photos = FJSysMedia.getMediaStorageDir().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, photos.length);
        ExifInterface exif = new ExifInterface(photos[0].getPath());
        assertEquals(16, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertTrue(shadowOf(device()).isPreviewing());
        assertEquals(Arrays.asList("onBeforeTakePhoto", "onAfterTakePhoto"), events.only("onBeforeTakePhoto", "onAfterTakePhoto"));
        assertEquals(Arrays.asList(photos[0].getPath()), CameraDevices.mediaServerNotices());
    }

    @Test
    public void recordsWithTheUnlockedCamera() {
        start(IFJVideoCamera.class);
        camera.startRecording(90, null, false);
        ShadowMediaRecorder recorder = shadowOf(camera.mRecorder);
        assertSame(device(), recorder.getCamera());
        assertEquals(MediaRecorder.VideoSource.CAMERA, recorder.getVideoSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertFalse(shadowOf(device()).isLocked());
        assertTrue(new File(recorder.getOutputPath()).getName().startsWith("FJVID_"));
        camera.stopRecording();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(device()).isLocked());
        assertEquals(Arrays.asList(recorder.getOutputPath()), CameraDevices.mediaServerNotices());
        assertEquals(Arrays.asList("onBeforeStartRecording", "onStartRecording", "onBeforeStopRecording", "onStopRecording"),
                events.only("onBeforeStartRecording", "onStartRecording", "onBeforeStopRecording", "onStopRecording", "onRecorderError"));
    }

    @Test
    public void settingsReachTheParametersOnlyWhenListedAndFrontReopensCameraOne() {
        start(IFJPhotoCamera.class);
        camera.setPhotoFlashMode(PhotoCameraFlashModeEnum.ON);
        camera.setWBalance(CameraWBalanceEnum.DAYLIGHT);
        camera.setWBalance(CameraWBalanceEnum.FLUORESCENT);
        camera.setZoom(1.6f);
        Camera.Parameters p = device().getParameters();
        assertEquals("on", p.getFlashMode());
        assertEquals("daylight", p.getWhiteBalance());
        assertEquals(1, p.getZoom());
        camera.setZoom(5f);
        assertEquals(2, device().getParameters().getZoom());

        camera.setCameraPosition(CameraPositionEnum.FRONT_CAMERA);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(camera.getStates().contains(CameraStateEnum.PREVIEW));
    }
}
