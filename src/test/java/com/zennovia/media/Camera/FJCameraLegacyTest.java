/*
 * Checks that the legacy engine writes flash, white balance and zoom into android.hardware.Camera
 * parameters only when the device lists the value, and that switching to the front position
 * reopens camera 1. setUp registers two fake cameras and seeds camera 0's parameters. start then
 * builds the engine in a fixed close, init, open, attach surface, start preview order. The test
 * reads the live device back through the private field holding it.
 */
package com.zennovia.media.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;

import com.zennovia.media.Camera.Helpers.FJCameraConsts;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraPositionEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraWBalanceEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.PhotoCameraFlashModeEnum;
import com.zennovia.media.Camera.Interfaces.IFJPhotoCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules of the legacy engine's settings, with Robolectric's android.hardware.Camera as the device. */
@RunWith(RobolectricTestRunner.class)
public class FJCameraLegacyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FJCameraRulesTest.Events events = new FJCameraRulesTest.Events();
    private final SurfaceView surfaceView = new SurfaceView(app);
    private FJCameraLegacy camera;

    @Before
    public void setUp() {
        // Clearing first leaves exactly two cameras, id 0 facing back at 90 degrees and id 1
        // facing front at 270, so id 1 is the one the front position must open.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        Camera device = Camera.open(0);
        Camera.Parameters p = device.getParameters();
        // Only auto and daylight are listed, so the assertion below expects fluorescent to leave
        // daylight in place.
        p.set("whitebalance-values", "auto,daylight");
        p.set("zoom-supported", "true");
        p.set("max-zoom", "2");
        // Ratios of 1.0, 1.5 and 2.0 up to index 2: a zoom of 1.6 is expected to land on index 1
        // and a zoom of 5 to stop at index 2.
        p.set("zoom-ratios", "100,150,200");
        device.setParameters(p);
        device.release();
        // A QVGA profile of 320x240 at 30 frames per second is registered for camera 0.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_QVGA,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_QVGA, 2, 2, 1000000, 30, 320, 240, 3, 96000, 44100, 1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted and camera and storage permissions are granted so setup is not
        // refused on those grounds.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (camera != null)
            camera.release();
    }

    private FJCameraLegacy start() {
        camera = new FJCameraLegacy(app).Get(FJCameraConsts.DEFAULT_PHOTO_CAMERA_ID, IFJPhotoCamera.class);
        // Callbacks are attached before open, so events raised while opening are recorded too.
        events.attach(camera);
        camera.close();
        camera.init();
        camera.open();
        camera.setPreviewSurfaceView(surfaceView);
        camera.startPreview();
        // Runs what the engine posted to the main looper, so preview state is settled before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    private Camera device() {
        // The private field holds the open android.hardware.Camera, so assertions read the
        // parameters actually applied.
        return ReflectionHelpers.getField(camera, "mCamera");
    }

    @Test
    public void settingsReachTheParametersOnlyWhenListedAndFrontReopensCameraOne() {
        start();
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
        // The front position must reopen the device with id 1 and keep the preview state
        // afterwards.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(camera.getStates().contains(CameraStateEnum.PREVIEW));
    }
}
