/*
 * Checks the rules the camera2 engine keeps, driving it against fake cameras registered at full
 * hardware level. start builds a fresh engine for a template and interface, attaches a recording
 * callback proxy, then opens and starts preview on a texture view. Each test changes a setting or
 * feeds capture callbacks by hand, then reads the repeating preview request or the recorded
 * events. Because work hops between the camera thread and the main looper, every step idles both
 * before asserting. Some tests restart the engine to check that settings persist in preferences
 * per template and camera position.
 */
package com.zennovia.media.Camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Size;
import android.view.TextureView;

import com.zennovia.camera.CameraHost;
import com.zennovia.media.Camera.Callbacks.CameraCallback;
import com.zennovia.media.Camera.Callbacks.PhotoCallback;
import com.zennovia.media.Camera.Callbacks.VideoRecorderCallback;

import com.zennovia.media.Camera.Helpers.FJCameraConsts;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraFocusStateEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraPositionEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraPropertyEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraSupportEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraTimerEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraWBalanceEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.PhotoCameraFlashModeEnum;
import com.zennovia.media.Camera.Helpers.FJCameraHelper.VideoCameraFlashModeEnum;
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
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The rules the camera2 jobs rest on: templates, preferences, sizes, settings, focus and errors. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHost.JpegReader.class)
public class FJCameraRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private FJCamera camera;

    @Before
    public void setUp() {
        CameraHost.addCameras(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Audio permission is granted as well because the video tests record.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (camera != null)
            camera.release();
    }

    private FJCamera start(Class<?> type, String template) {
        if (camera != null)
            camera.release();
        camera = new FJCamera(app).Get(template, type);
        events.attach(camera);
        camera.open();
        TextureView view = new TextureView(app);
        // The view needs a surface texture before the camera can use it for preview.
        view.setSurfaceTexture(new SurfaceTexture(0));
        camera.setPreviewTexture(view);
        camera.startPreview();
        idle(camera);
        return camera;
    }

    /** Runs what the camera thread and the main thread have queued. */
    private void idle(FJCamera camera) {
        // Three rounds let work that one thread posts onto the other, and back again, run before
        // assertions.
        for (int i = 0; i < 3; i++) {
            if (camera.mHandler != null)
                shadowOf(camera.mHandler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The sensor delivers a JPEG frame into the still reader. */
    private void deliverFrame() {
        // Posting a canvas on the still reader's surface makes a frame available, and idling then
        // runs whatever the reader's listener posted.
        Canvas canvas = camera.mImageReader.getSurface().lockCanvas(null);
        camera.mImageReader.getSurface().unlockCanvasAndPost(canvas);
        idle(camera);
    }

    /** Every callback the camera makes, by name and arguments. */
    static class Events {
        /**
         * names and args are parallel lists: entry i of args holds the arguments of the call named
         * at entry i.
         */
        final List<String> names = new ArrayList<>();
        final List<Object[]> args = new ArrayList<>();
        final Object proxy = Proxy.newProxyInstance(Events.class.getClassLoader(),
                new Class[]{CameraCallback.class, PhotoCallback.class, VideoRecorderCallback.class}, (p, method, a) -> {
                    // The camera asks for the screen preview size rather than reporting an event,
                    // so the proxy answers 1280x720 and does not record it.
                    if (method.getName().equals("onGetScreenPreviewSize"))
                        return new Rect(0, 0, 1280, 720);
                    // Object methods such as equals or hashCode go to this Events instance, so
                    // they are neither recorded nor answered with null.
                    if (method.getDeclaringClass() == Object.class)
                        return method.invoke(this, a);
                    names.add(method.getName());
                    args.add(a);
                    return null;
                });

        void attach(FJCameraBase camera) {
            camera.setCameraCallback((CameraCallback) proxy);
            camera.setPhotoCallback((PhotoCallback) proxy);
            camera.setRecorderCallback((VideoRecorderCallback) proxy);
        }

        Object[] last(String name) {
            // Returns null when the event never happened, which is how tests check absence.
            int i = names.lastIndexOf(name);
            return i < 0 ? null : args.get(i);
        }

        /** The names, in order, of the events among those given. */
        List<String> only(String... wanted) {
            List<String> result = new ArrayList<>(names);
            // retainAll keeps order and repeats: names a, b, a with wanted a gives a, a, so a size
            // counts occurrences.
            result.retainAll(Arrays.asList(wanted));
            return result;
        }
    }

    private <T> T request(CaptureRequest.Key<T> key) {
        // The preview builder holds the repeating request, so this reads the value the camera
        // currently sends for the key.
        return camera.mPreviewBuilder.get(key);
    }

    private void result(CaptureResult.Key<Integer> key, int value) {
        // Feeds a completed result carrying only this key straight into the capture callback, then
        // runs what it posted to the main looper.
        camera.mCaptureCallback.onCaptureCompleted(null, null, TotalCaptureResultBuilder.newBuilder().set(key, value).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsLastPerTemplateAndPositionDecidesLegacyAndFlash() {
        // A null template is used elsewhere; here the default photo template makes countdown and
        // position persist under its name.
        start(IFJPhotoCamera.class, FJCameraConsts.DEFAULT_PHOTO_CAMERA_ID);
        assertTrue(camera.hasSupport(CameraSupportEnum.FLASH));
        camera.setCountdown(CameraTimerEnum.SEC_5);
        camera.setCameraPosition(CameraPositionEnum.FRONT_CAMERA);
        // Only camera 1, the front one, drops to legacy level, so the photo template, now set to
        // front, counts as legacy while the video template, still on back, does not.
        CameraHost.setLevel("1", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        assertTrue(FJCameraHelper.IsLegacy(app, FJCameraConsts.DEFAULT_PHOTO_CAMERA_ID));
        assertFalse(FJCameraHelper.IsLegacy(app, FJCameraConsts.DEFAULT_VIDEO_CAMERA_ID));

        start(IFJPhotoCamera.class, FJCameraConsts.DEFAULT_PHOTO_CAMERA_ID);
        assertEquals(CameraTimerEnum.SEC_5, camera.getCountdown());
        assertEquals(CameraPositionEnum.FRONT_CAMERA, camera.getCameraPosition());
        assertFalse(camera.hasSupport(CameraSupportEnum.FLASH));
        // The countdown is stored per template, so the video template keeps OFF after the photo
        // template chose five seconds.
        assertEquals(CameraTimerEnum.OFF, camera.Get(FJCameraConsts.DEFAULT_VIDEO_CAMERA_ID, IFJVideoCamera.class).getCountdown());
    }

    @Test
    public void photoRatiosArePublishedAndTheChosenRatioSizesPhotoAndPreview() {
        start(IFJPhotoCamera.class, null);
        SharedPreferences prefs = FJCameraHelper.GetCameraPreferences(app, CameraPositionEnum.BACK_CAMERA);
        // Each published ratio pairs a name with its photo size, so back-camera preferences must
        // list 640x480 for 4x3 and 640x360 for 16x9.
        assertEquals(new HashSet<>(Arrays.asList("4x3:640x480", "16x9:640x360")),
                FJCameraHelper.GetPropery(prefs, FJCameraHelper.PHOTO_RATIOS, null, null));
        // With no ratio stored, 4x3 is the default, and the preview follows it at 640x480.
        assertEquals("4x3", FJCameraHelper.GetPropery(prefs, CameraPropertyEnum.PHOTORATIO, "0*0", FJCameraHelper.DEFAULT));
        assertEquals(new Size(640, 480), camera.getPreviewSize());

        // Writing the stored ratio key for the back camera before restart selects 16x9.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("photoratio_back", "16x9").commit();
        start(IFJPhotoCamera.class, FJCameraConsts.DEFAULT_PHOTO_CAMERA_ID);
        assertEquals(new Size(640, 360), camera.getPhotoSize());
        // Preview becomes 1280x720, also 16:9, while the still reader is sized to the 640x360
        // photo.
        assertEquals(new Size(1280, 720), camera.getPreviewSize());
        assertEquals(new Size(640, 360), new Size(camera.mImageReader.getWidth(), camera.mImageReader.getHeight()));
    }

    @Test
    public void hdrShootsSinglePhotosWithoutFlashAndKeepsTheStoredFlash() throws Exception {
        start(IFJPhotoCamera.class, null);
        camera.setPhotoFlashMode(PhotoCameraFlashModeEnum.ON);
        // Flash ON in photo mode maps to the AE mode that always fires.
        assertEquals(CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH, (int) request(CaptureRequest.CONTROL_AE_MODE));
        camera.setBurstEnable(true);
        camera.setHDREnable(true);
        // HDR replaces always-flash with plain AE ON and sets the HDR scene mode, yet the flash
        // the user picked stays stored as ON.
        assertEquals(CameraMetadata.CONTROL_AE_MODE_ON, (int) request(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(CameraMetadata.CONTROL_SCENE_MODE_HDR, (int) request(CaptureRequest.CONTROL_SCENE_MODE));
        assertEquals(PhotoCameraFlashModeEnum.ON, camera.getPhotoFlashMode());
        camera.takePhoto(0, null);
        // With HDR on, a shot taken while burst is enabled is expected not to start a burst.
        assertFalse(camera.activeBurst());
        deliverFrame();
        // The first argument of onBeforeTakePhoto is expected to be false for this HDR shot.
        assertEquals(false, events.last("onBeforeTakePhoto")[0]);
    }

    @Test
    public void onlyListedWhiteBalanceIsSetAndTorchOnlyLightsVideo() {
        start(IFJVideoCamera.class, null);
        camera.setWBalance(CameraWBalanceEnum.FLUORESCENT);
        // Fluorescent is not among the white-balance modes this camera lists, so the setting stays
        // AUTO.
        assertEquals(CameraWBalanceEnum.AUTO, camera.getWBalance());
        camera.setWBalance(CameraWBalanceEnum.DAYLIGHT);
        assertEquals(CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, (int) request(CaptureRequest.CONTROL_AWB_MODE));
        camera.setVideoFlashMode(VideoCameraFlashModeEnum.ON);
        // In video mode flash ON maps to the torch, and a property-changed event names the video
        // flash mode.
        assertEquals(CameraMetadata.FLASH_MODE_TORCH, (int) request(CaptureRequest.FLASH_MODE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraPropertyEnum.VIDEOFLASHMODE, events.last("onPropertyChanged")[0]);
        start(IFJPhotoCamera.class, null);
        // Restarting as a photo camera must leave the flash off, so the torch never carries into
        // photo mode.
        assertEquals(CameraMetadata.FLASH_MODE_OFF, (int) request(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void zoomIsKeptWithinTheSensorsAndCropsTheActiveArray() {
        start(IFJPhotoCamera.class, null);
        camera.setZoom(10f);
        // A zoom of 10 stops at the sensor's maximum of 4.
        assertEquals(4f, camera.getZoom(), 0f);
        // The crop is a quarter of the 4000x3000 active array, 1000x750, centred: left 1500 is
        // (4000-1000)/2 and top 1125 is (3000-750)/2.
        assertEquals(new Rect(1500, 1125, 2500, 1875), request(CaptureRequest.SCALER_CROP_REGION));
        camera.setZoom(0.5f);
        // A zoom below 1 is raised to 1, so the crop covers the whole array.
        assertEquals(new Rect(0, 0, 4000, 3000), request(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void touchFocusRunsItsCycleAndGainActsOnlyMeanwhile() {
        start(IFJPhotoCamera.class, null);
        camera.setFocusExposureGain(2);
        // Gain given while no touch focus runs leaves compensation at 0.
        assertEquals(0, camera.getCompensation());
        // A point outside the 1280x720 preview starts no focus cycle.
        camera.startFocus(new PointF(5000, 5000), false);
        assertFalse(events.names.contains("onFocusStateChanged"));

        camera.startFocus(new PointF(640, 360), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CameraFocusStateEnum.STARTING, events.last("onFocusStateChanged")[0]);
        // The centre touch gives a 172-pixel square around 640,360, from 554 to 726 across and 274
        // to 446 down.
        assertEquals(new Rect(554, 274, 726, 446), events.last("onFocusStateChanged")[2]);
        assertEquals(CameraMetadata.CONTROL_AF_MODE_AUTO, (int) request(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(1, request(CaptureRequest.CONTROL_AF_REGIONS).length);
        result(CaptureResult.CONTROL_AF_STATE, CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN);
        result(CaptureResult.CONTROL_AF_STATE, CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED);
        // A second focused-locked result must not repeat the success event, so only STARTING and
        // SUCCEED appear.
        result(CaptureResult.CONTROL_AF_STATE, CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED);
        assertEquals(Arrays.asList(CameraFocusStateEnum.STARTING, CameraFocusStateEnum.SUCCEED), focusStates());
        assertTrue(camera.getFocusLock());

        camera.setFocusExposureGain(20);
        // Gain 20 during focus is capped at compensation 6, which also reaches the preview
        // request.
        assertEquals(6, camera.getCompensation());
        assertEquals(6, (int) request(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        // After the reset delay the cycle closes: focus regions are cleared and continuous picture
        // focus returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FJCameraConsts.getAutoFocusResetDelay()));
        assertEquals(CameraFocusStateEnum.CLOSE, events.last("onFocusStateChanged")[0]);
        assertNull(request(CaptureRequest.CONTROL_AF_REGIONS));
        assertEquals(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) request(CaptureRequest.CONTROL_AF_MODE));
        result(CaptureResult.CONTROL_AF_STATE, CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN);
        // A passive scan after the reset is expected to report true as the second argument of the
        // focus event.
        assertEquals(true, events.last("onFocusStateChanged")[1]);
    }

    @Test
    public void manualExposureSetsTheSensorAndTouchGainScalesItsIso() {
        start(IFJPhotoCamera.class, null);
        camera.setAutoExposure(false);
        camera.setExposureIso(200);
        // Exposure time is in nanoseconds, so 10000000 is 10 ms.
        camera.setExposureTime(10000000L);
        assertEquals(CameraMetadata.CONTROL_AE_MODE_OFF, (int) request(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(200, (int) request(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(10000000L, (long) request(CaptureRequest.SENSOR_EXPOSURE_TIME));
        camera.startFocus(new PointF(640, 360), false);
        camera.setFocusExposureGain(3);
        // In manual exposure, gain during touch focus scales ISO from 200 to 400 instead of
        // changing compensation.
        assertEquals(400, (int) request(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(0, camera.getCompensation());
        camera.setExposureIso(5000);
        // ISO 5000 is capped at 1600.
        assertEquals(1600, (int) request(CaptureRequest.SENSOR_SENSITIVITY));
        camera.setCameraPosition(CameraPositionEnum.FRONT_CAMERA);
        camera.setAutoExposure(false);
        // On the front camera manual exposure is refused, so auto exposure stays on.
        assertTrue(camera.getAutoExposure());
    }

    private List<Object> focusStates() {
        // Unlike last, this keeps the first argument of every focus event in order, so repeats and
        // order can be checked.
        List<Object> states = new ArrayList<>();
        for (int i = 0; i < events.names.size(); i++)
            if (events.names.get(i).equals("onFocusStateChanged"))
                states.add(events.args.get(i)[0]);
        return states;
    }

    @Test
    public void coverGoesOnceTheFirstFramesPassed() {
        start(IFJPhotoCamera.class, null);
        for (int i = 0; i < 5; i++) {
            camera.mCaptureCallback.onCaptureStarted(null, null, 0, i);
            shadowOf(Looper.getMainLooper()).idle();
            // The first-frames event must come once, on the third started frame, index 2, and
            // never again.
            assertEquals(i < 2 ? 0 : 1, events.only("onFirstFramesPassed").size());
        }
    }

    @Test
    public void photoExifTurnsTheCounterClockwiseRotationAndKeepsANegativeLongitude() throws Exception {
        start(IFJPhotoCamera.class, null);
        Location location = new Location("gps");
        location.setLatitude(48.5);
        location.setLongitude(-2.25);
        // A rotation of 270 is expected to be written as EXIF ROTATE_180, and the location as its
        // latitude and longitude.
        camera.takePhoto(270, location);
        deliverFrame();
        // Photos are found by their jpg suffix in the media storage directory.
        File[] photos = FJSysMedia.getMediaStorageDir().listFiles((dir, name) -> name.endsWith(".jpg"));
        ExifInterface exif = new ExifInterface(photos[0].getPath());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        assertEquals(48.5f, latLong[0], 0.001f);
        // The longitude must keep its negative sign, a point west of Greenwich.
        assertEquals(-2.25f, latLong[1], 0.001f);
    }

    @Test
    public void withoutStorageBothCapturesReportTheSdCardError() throws Exception {
        start(IFJPhotoCamera.class, null);
        // Storage goes away after preview has started, so the failure is met at capture time.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        camera.takePhoto(0, null);
        deliverFrame();
        assertArrayEquals(new Object[]{1000}, Arrays.copyOf(events.last("onTakePhotoError"), 1));
        // Even after the error, onAfterTakePhoto is the last event, so the photo sequence is still
        // closed.
        assertEquals("onAfterTakePhoto", events.names.get(events.names.size() - 1));

        start(IFJVideoCamera.class, null);
        camera.startRecording(0, null, true);
        idle(camera);
        // Recording fails with the same code 1000, never reports a start, and leaves the camera
        // not recording.
        assertEquals(1000, events.last("onRecorderError")[0]);
        assertFalse(camera.isRecording());
        assertFalse(events.names.contains("onStartRecording"));
    }

    @Test
    public void aRecordSessionTheDeviceNoLongerTakesReportsTheStartError() {
        start(IFJVideoCamera.class, null);
        // the device is gone before its loss is reported
        ((CameraDevice) ReflectionHelpers.getField(camera, "mDevice")).close();
        camera.startRecording(0, null, true);
        idle(camera);
        Object[] error = events.last("onRecorderError");
        assertNotNull(error);
        // Building a record session on the closed device must report ERROR_START and leave
        // recording off.
        assertEquals(FJCameraBase.ERROR_START, error[0]);
        assertFalse(camera.isRecording());
    }
}
