package com.zennovia.media.Camera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.view.TextureView;

import com.zennovia.media.Camera.Callbacks.CameraCallback;
import com.zennovia.media.Camera.Callbacks.PhotoCallback;
import com.zennovia.media.Camera.Callbacks.VideoRecorderCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The devices the camera tests play: camera2 characteristics, sensor frames and callbacks. */
class CameraDevices {
    /** The screen place of the preview the UI reports. */
    static final Rect SCREEN = new Rect(0, 0, 1280, 720);

    /** A back camera "0" with a flash unit and a front camera "1" without, both FULL level. */
    static void addCameras(int level) {
        ShadowCameraManager manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.camera2.CameraManager.class));
        manager.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, true, level));
        manager.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, false, level));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_720P, 2, 2, 5000000, 30, 1280, 720, 3, 96000, 44100, 1));
    }

    /** Camera id ("0" back, "1" front) becomes a device of that hardware level. */
    static void setLevel(String id, int level) {
        ShadowCameraManager manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.hardware.camera2.CameraManager.class));
        manager.removeCamera(id);
        manager.addCamera(id, characteristics(id.equals("0") ? CameraMetadata.LENS_FACING_BACK : CameraMetadata.LENS_FACING_FRONT, id.equals("0"), level));
    }

    static CameraCharacteristics characteristics(int facing, boolean flash, int level) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, facing == CameraMetadata.LENS_FACING_BACK ? 90 : 270);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AWB_MODE_AUTO, CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT});
        s.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[]{CameraMetadata.CONTROL_SCENE_MODE_HDR});
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        int jpeg = 0x21, priv = 0x22;
        StreamConfiguration[] outputs = {new StreamConfiguration(jpeg, 640, 480, false), new StreamConfiguration(jpeg, 640, 360, false),
                new StreamConfiguration(priv, 1280, 720, false), new StreamConfiguration(priv, 640, 480, false)};
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[outputs.length];
        for (int i = 0; i < outputs.length; i++)
            durations[i] = new StreamConfigurationDuration(outputs[i].getFormat(), outputs[i].getWidth(), outputs[i].getHeight(), 33333333L);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(outputs, durations,
                new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        return c;
    }

    static TextureView textureView() {
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        view.setSurfaceTexture(new SurfaceTexture(0));
        return view;
    }

    /** Runs what the camera thread and the main thread have queued. */
    static void idle(FJCamera camera) {
        for (int i = 0; i < 3; i++) {
            if (camera.mHandler != null)
                shadowOf(camera.mHandler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The sensor delivers a JPEG frame into the still reader. */
    static void deliverFrame(FJCamera camera) throws Exception {
        JpegImageReader.next = jpeg();
        Canvas canvas = camera.mImageReader.getSurface().lockCanvas(null);
        camera.mImageReader.getSurface().unlockCanvasAndPost(canvas);
        idle(camera);
    }

    /** An ImageReader whose images carry the bytes of the frame delivered. */
    @Implements(ImageReader.class)
    public static class JpegImageReader extends ShadowImageReader {
        static byte[] next = new byte[0];

        @Implementation
        @Override
        protected int nativeImageSetup(Image image) {
            int result = super.nativeImageSetup(image);
            try {
                Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
                Constructor<?> constructor = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
                constructor.setAccessible(true);
                Object planes = Array.newInstance(planeClass, 1);
                Array.set(planes, 0, constructor.newInstance(image, 0, 0, ByteBuffer.wrap(next)));
                Field field = image.getClass().getDeclaredField("mPlanes");
                field.setAccessible(true);
                field.set(image, planes);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return result;
        }
    }

    /** Every callback the camera makes, by name and arguments. */
    static class Events {
        final List<String> names = new ArrayList<>();
        final List<Object[]> args = new ArrayList<>();
        final Object proxy = Proxy.newProxyInstance(CameraDevices.class.getClassLoader(),
                new Class[]{CameraCallback.class, PhotoCallback.class, VideoRecorderCallback.class}, (p, method, a) -> {
                    if (method.getName().equals("onGetScreenPreviewSize"))
                        return new Rect(SCREEN);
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
            int i = names.lastIndexOf(name);
            return i < 0 ? null : args.get(i);
        }

        /** The names, in order, of the events among those given. */
        List<String> only(String... wanted) {
            List<String> result = new ArrayList<>(names);
            result.retainAll(Arrays.asList(wanted));
            return result;
        }
    }
}
