/*
 * Models, in Robolectric, the two-camera device the camera code is tested on. addCameras registers
 * both cameras for camera2 and the old Camera API and gives each a 720p camcorder profile;
 * setLevel rebuilds one camera at another hardware level. The shadows then answer the app's calls:
 * Session records the last request and starts frames, LegacyCamera feeds preview callbacks and
 * JPEG pictures, and JpegReader puts a JPEG in every image. READERS joins the last two, since
 * capture draws only into surfaces that JpegReader handed out.
 */
package com.zennovia.camera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The device the camera screen and the engines run on: a back camera "0" with a flash and manual exposure
 * and a front camera "1" with neither, whose sessions deliver preview frames and, for a still capture, a JPEG image.
 */
public class CameraHost {
    /** A session of the device: repeating requests start frames; a still fills its reader. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /** The request the device got last. */
        static CaptureRequest last;

        /**
         * Lets the base shadow register the request first, then records it and posts three
         * onCaptureStarted calls, with frame number and timestamp 0, 1 and 2, to the caller's
         * handler; they arrive only when that handler's looper runs, with a null session.
         */
        @Implementation
        @Override
        protected int setRepeatingRequest(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) throws CameraAccessException {
            int id = super.setRepeatingRequest(request, callback, handler);
            last = request;
            for (int i = 0; i < 3; i++) {
                final int frame = i;
                handler.post(() -> callback.onCaptureStarted(null, request, frame, frame));
            }
            return id;
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            // Records the request, then locks and posts a canvas on each target that is an image
            // reader surface, which gives that reader an image to acquire; other targets, such as
            // a preview, receive nothing.
            int id = super.capture(request, callback, handler);
            last = request;
            for (Surface target : request.getTargets())
                if (READERS.contains(target)) {
                    Canvas canvas = target.lockCanvas(null);
                    target.unlockCanvasAndPost(canvas);
                }
            return id;
        }
    }

    /** The old API's camera: a started preview delivers its first frames; a picture is a JPEG. */
    @Implements(Camera.class)
    public static class LegacyCamera extends ShadowCamera {
        /**
         * After the base preview start, posts three preview callbacks, each with an empty byte
         * array, to the main looper, so a test sees them only when it runs that looper.
         */
        @Implementation
        @Override
        protected void startPreview() {
            super.startPreview();
            for (int i = 0; i < 3; i++)
                new Handler(Looper.getMainLooper()).post(() -> invokePreviewCallback(new byte[0]));
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The shutter and raw callbacks are skipped; the JPEG callback runs at once on the
            // calling thread with a fresh JPEG and a null camera.
            jpeg.onPictureTaken(jpeg(), null);
        }
    }

    /** A 16 x 12 JPEG, as the sensor's stills are. */
    private static byte[] jpeg() {
        // The image is black, since a new BufferedImage has all-zero pixels; an IOException is
        // rethrown unchecked so the shadow methods can call this without declaring it.
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            return jpeg.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every surface a shadowed ImageReader has handed out, static and so shared by all readers and
     * sessions; Session.capture checks it to tell reader targets from others.
     */
    private static final List<Surface> READERS = new ArrayList<>();

    /** An image reader whose images carry a small JPEG, as the sensor's stills do. */
    @Implements(ImageReader.class)
    public static class JpegReader extends ShadowImageReader {
        @Implementation
        @Override
        protected Surface nativeGetSurface() {
            Surface surface = super.nativeGetSurface();
            READERS.add(surface);
            return surface;
        }

        @Implementation
        @Override
        protected int nativeImageSetup(Image image) {
            // After the base setup, replaces the image's planes with one plane over a new JPEG
            // buffer, row and pixel stride 0, so its first plane reads as JPEG bytes. Reflection
            // is needed because the plane class, its constructor and mPlanes are not public; the
            // image's class comes first among the constructor's parameter types because the plane
            // is an inner class of it. Any missing name fails as IllegalStateException.
            int result = super.nativeImageSetup(image);
            try {
                Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
                Constructor<?> constructor = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
                constructor.setAccessible(true);
                Object planes = Array.newInstance(planeClass, 1);
                Array.set(planes, 0, constructor.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg())));
                Field field = image.getClass().getDeclaredField("mPlanes");
                field.setAccessible(true);
                field.set(image, planes);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return result;
        }
    }

    /** The two cameras at a camera2 hardware level; a LEGACY level device has them in the old API too. */
    public static void addCameras(int level) {
        // Only the back camera gets the flash flag, which in characteristics also makes it the
        // only one with manual sensor control.
        ShadowCameraManager manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class));
        manager.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, true, level));
        manager.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, false, level));
        // Old-API camera info is cleared first, so a repeated call leaves exactly ids 0 and 1.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            // The same mounting angles as the camera2 SENSOR_ORIENTATION set in characteristics:
            // 90 for back, 270 for front.
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
        // the back camera's old-API parameters list its ISO values, in the device's order
        Camera.open(0).getParameters().set("iso-values", "auto,400,100,800");
        // Each camera gets one profile, the same for both, at QUALITY_720P; no other quality has a
        // profile here.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_720P, 2, 2, 5000000, 30, 1280, 720, 3, 96000, 44100, 1));
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_720P, 2, 2, 5000000, 30, 1280, 720, 3, 96000, 44100, 1));
    }

    /** Camera id ("0" back, "1" front) becomes a device of that hardware level. */
    public static void setLevel(String id, int level) {
        ShadowCameraManager manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class));
        // The camera is removed and added again with freshly built characteristics; the flash, and
        // with it manual sensor control, stays with id "0" only.
        manager.removeCamera(id);
        manager.addCamera(id, characteristics(id.equals("0") ? CameraMetadata.LENS_FACING_BACK : CameraMetadata.LENS_FACING_FRONT, id.equals("0"), level));
    }

    private static CameraCharacteristics characteristics(int facing, boolean flash, int level) {
        // Starts from empty characteristics, so only the keys set below exist.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, facing == CameraMetadata.LENS_FACING_BACK ? 90 : 270);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        // A 4000 x 3000 active array, 4:3, against which camera2 measures metering regions and
        // crop.
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AWB_MODE_AUTO,
                CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[]{CameraMetadata.CONTROL_SCENE_MODE_HDR});
        // With a step of 1/3, the compensation range -6 to 6 spans -2 to +2 EV.
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        // ISO 100 to 1600, and exposure times in nanoseconds from 100000 (0.1 ms) to 100000000
        // (100 ms).
        s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 1600));
        s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100000L, 100000000L));
        // Only the camera with a flash claims manual sensor control; the other lists no
        // capabilities at all.
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, flash ? new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR} : new int[0]);
        // One AF and one AE metering region, and digital zoom up to 4x.
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(30, 120)});
        int jpeg = 0x21, priv = 0x22;
        // JPEG outputs in 640 x 480 (4:3) and 640 x 360 (16:9); private-format outputs in 1280 x
        // 720 and 640 x 480.
        StreamConfiguration[] outputs = {new StreamConfiguration(jpeg, 640, 480, false), new StreamConfiguration(jpeg, 640, 360, false),
                new StreamConfiguration(priv, 1280, 720, false), new StreamConfiguration(priv, 640, 480, false)};
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[outputs.length];
        // Each output gets a minimum frame duration of 33333333 ns, about 1/30 s, so every size
        // can run at 30 fps.
        for (int i = 0; i < outputs.length; i++)
            durations[i] = new StreamConfigurationDuration(outputs[i].getFormat(), outputs[i].getWidth(), outputs[i].getHeight(), 33333333L);
        // No stall durations are listed, and the remaining configuration kinds are left null.
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(outputs, durations,
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        return c;
    }
}
