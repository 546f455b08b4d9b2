/*
 * Runs Robolectric tests on the base screen classes: the camera mode and secure-launch time an
 * FJSensorActivity takes from its launch intent, the growth of a full RingCollectionArray, and how
 * orientation and location reach an activity and its fragment. The last test feeds readings
 * through the shadow sensor and location managers and checks that nothing arrives while sensors
 * are off or the activity is paused.
 */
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

import com.zennovia.base.Collections.RingCollectionArray;
import com.zennovia.base.Listeners.GeoLocationChangeListener;
import com.zennovia.base.Listeners.OrientationChangeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FJBaseTest {

    /**
     * Records each orientation the activity receives, as text; it takes no locations, so only
     * orientations appear in its list.
     */
    public static class SensorActivity extends FJSensorActivity implements OrientationChangeListener {
        final List<Object> events = new ArrayList<>();

        @Override
        public void onOrientationChanged(int orientation) {
            events.add("activity " + orientation);
        }
    }

    /**
     * Keeps orientations (Integer) and latitudes (Double) in one list, so the order across both
     * kinds can be checked.
     */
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
    }

    /**
     * Builds an FJSensorActivity for an intent with this action, runs only its create step and
     * reads the mode it chose.
     */
    private static int modeOf(String action) {
        return Robolectric.buildActivity(FJSensorActivity.class, new Intent(action)).create().get().mCameraMode;
    }

    @Test
    public void cameraModeComesFromTheLaunchAction() {
        assertEquals(0, modeOf(Intent.ACTION_MAIN));
        assertEquals(1, modeOf(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE));
        assertEquals(2, modeOf(MediaStore.ACTION_IMAGE_CAPTURE));
        assertEquals(3, modeOf(MediaStore.ACTION_VIDEO_CAPTURE));
        // Only a secure launch stamps a security time; a main launch leaves it 0.
        FJSensorActivity secure = Robolectric.buildActivity(FJSensorActivity.class,
                new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)).create().get();
        assertEquals(true, secure.mSecurityModeDatetime > 0);
        assertEquals(0, Robolectric.buildActivity(FJSensorActivity.class, new Intent(Intent.ACTION_MAIN))
                .create().get().mSecurityModeDatetime);
    }

    @Test
    public void aFullRingGrowsWithAllItsElementsInOrder() {
        // After 1 and 2 fill the ring, adding 0 in front must grow it rather than drop an element,
        // leaving 0 1 2 in order.
        RingCollectionArray<Integer> ring = new RingCollectionArray<>(2, null, false);
        ring.addLast(1);
        ring.addLast(2);
        ring.addFirst(0);
        assertEquals("0 1 2", ring.get(0) + " " + ring.get(1) + " " + ring.get(2));
    }

    @Test
    public void orientationAndLocationReachTheActivityAndItsFragmentWhileSensorsAreOn() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // An accelerometer is added before the activity is built, so it has a sensor to listen to.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() takes the activity through create, start and resume, so it is listening before
        // any reading is sent.
        ActivityController<SensorActivity> controller = Robolectric.buildActivity(SensorActivity.class).setup();
        SensorActivity activity = controller.get();
        SensorFragment fragment = new SensorFragment();
        // commitNow attaches the fragment before the first reading, so it receives that one too.
        activity.getFragmentManager().beginTransaction().add(fragment, "sensor").commitNow();

        // Right side up: the landscape the camera is fixed to, 90. Upright portrait is 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{9.8f, 0, 0}).build());
        // A slight tilt of the same landscape still maps to 90, and the expected lists hold no
        // second 90: an unchanged orientation is not reported again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{9.8f, 0.5f, 0}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 9.8f, 0}).build());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(location);
        // Runs everything posted to the main looper before the lists are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("activity 90", "activity 0"), activity.events);
        assertEquals(List.of(90, 0, 45.5), fragment.events);

        // With sensors off, neither the reversed-landscape reading nor the location adds anything.
        activity.setSensorsEnable(false);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{-9.8f, 0, 0}).build());
        shadowOf(locations).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, fragment.events.size());
        // Back on, the same -9.8 reading gives 270, so the reading made while off was not kept as
        // the current orientation; it arrives without idling the looper.
        activity.setSensorsEnable(true);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{-9.8f, 0, 0}).build());
        assertEquals(270, fragment.events.get(3));
        // After pause, a portrait reading, a change from 270, is not delivered.
        controller.pause();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 9.8f, 0}).build());
        assertEquals(4, fragment.events.size());
    }
}
