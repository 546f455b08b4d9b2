package com.zennovia.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;

import com.zennovia.base.Listeners.GeoLocationChangeListener;
import com.zennovia.base.Listeners.OrientationChangeListener;
import com.zennovia.ui.Helpers.FJSysUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FJBaseTest {

    public static class SensorActivity extends FJSensorActivity implements OrientationChangeListener {
        final List<Object> events = new ArrayList<>();

        @Override
        public void onOrientationChanged(int orientation) {
            events.add("activity " + orientation);
        }
    }

    public static class SensorFragment extends FJFragment implements OrientationChangeListener, GeoLocationChangeListener {
        final List<Object> events = new ArrayList<>();

        @Override
        public void onOrientationChanged(int orientation) {
            events.add(orientation);
        }

        @Override
        public void onGeoLocationChanged(Location location) {
            events.add(location.getLatitude());
        }

        @Override
        public void onPostRequestStarted(String name) {
            events.add("started " + name);
        }
    }

    private static int modeOf(String action) {
        return Robolectric.buildActivity(FJSensorActivity.class, new Intent(action)).create().get().mCameraMode;
    }

    @Test
    public void cameraModeComesFromTheLaunchAction() {
        assertEquals(0, modeOf(Intent.ACTION_MAIN));
        assertEquals(1, modeOf(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE));
        assertEquals(2, modeOf(MediaStore.ACTION_IMAGE_CAPTURE));
        assertEquals(3, modeOf(MediaStore.ACTION_VIDEO_CAPTURE));
        FJSensorActivity secure = Robolectric.buildActivity(FJSensorActivity.class,
                new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)).create().get();
        assertEquals(true, secure.mSecurityModeDatetime > 0);
        assertEquals(0, Robolectric.buildActivity(FJSensorActivity.class, new Intent(Intent.ACTION_MAIN))
                .create().get().mSecurityModeDatetime);
    }

    @Test
    public void delayedTasksRunOnceUnderTheirLastPostUnlessCancelled() {
        FJSensorActivity activity = Robolectric.buildActivity(FJSensorActivity.class).setup().get();
        final List<String> runs = new ArrayList<>();
        activity.postDelayedTask("ROTATE", runnable(runs, "first"), 200);
        activity.postDelayedTask("ROTATE", runnable(runs, "second"), 200);
        activity.postDelayedTask("OTHER", runnable(runs, "other"), 100);
        activity.cancelDelayedTask("OTHER");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertEquals(0, runs.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("second"), runs);
    }

    private static Runnable runnable(final List<String> runs, final String name) {
        return new Runnable() {
            @Override
            public void run() {
                runs.add(name);
            }
        };
    }

    @Test
    public void orientationAndLocationReachTheActivityAndItsFragmentWhileSensorsAreOn() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<SensorActivity> controller = Robolectric.buildActivity(SensorActivity.class).setup();
        SensorActivity activity = controller.get();
        SensorFragment fragment = new SensorFragment();
        activity.getFragmentManager().beginTransaction().add(fragment, "sensor").commitNow();

        // Right side up: the landscape the camera is fixed to, 90. Upright portrait is 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{9.8f, 0, 0}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{9.8f, 0.5f, 0}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 9.8f, 0}).build());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("activity 90", "activity 0"), activity.events);
        assertEquals(List.of(90, 0, 45.5), fragment.events);

        activity.setSensorsEnable(false);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{-9.8f, 0, 0}).build());
        shadowOf(locations).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, fragment.events.size());
        activity.setSensorsEnable(true);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{-9.8f, 0, 0}).build());
        assertEquals(270, fragment.events.get(3));
        controller.pause();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 9.8f, 0}).build());
        assertEquals(4, fragment.events.size());
    }

    @Test
    public void fragmentRunsANamedRequestOnceOnItsThreadAndClearRequestsDropsIt() {
        SensorFragment fragment = new SensorFragment();
        final List<String> runs = new ArrayList<>();
        fragment.sendPostRequest("DROPPED", runnable(runs, "dropped"), 100);
        fragment.sendPostRequest("KEPT", runnable(runs, "kept"), 100);
        fragment.sendPostRequest("ALL", runnable(runs, "all"), 300);
        fragment.clearRequests("DROPPED");
        Looper requests = null;
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().getName().equals("SensorFragmentRequests"))
                requests = looper;
        shadowOf(requests).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("kept"), runs);
        assertEquals(List.of("started KEPT"), fragment.events);
        fragment.clearRequests(null);
        shadowOf(requests).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("kept"), runs);
    }

    @Test
    public void rotationKeepsControlsUprightTakingTheShortWay() {
        assertEquals(0, FJSysUI.GetRotationDegrees(0, 90));
        assertEquals(-90, FJSysUI.GetRotationDegrees(0, 0));
        assertEquals(90, FJSysUI.GetRotationDegrees(0, 180));
        assertEquals(180, FJSysUI.GetRotationDegrees(0, 270));
        assertEquals(-180, FJSysUI.GetRotationDegrees(-90, 270));
        assertEquals(270, FJSysUI.GetRotationDegrees(180, 0));
        assertEquals(-90, FJSysUI.GetRotationDegrees(90, 0));
    }
}
