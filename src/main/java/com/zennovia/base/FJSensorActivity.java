package com.zennovia.base;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.zennovia.base.Listeners.GeoLocationChangeListener;
import com.zennovia.base.Listeners.OrientationChangeListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity base of the camera screen. It reads the camera mode from the launching intent, runs
 * named delayed tasks, and feeds the device orientation and location to itself and to the current
 * fragment when they listen for them.
 */
public class FJSensorActivity extends Activity {

    /**
     * 0 normal, 1 secure (started over the lock screen), 2 image capture, 3 video capture.
     */
    protected int mCameraMode;
    /**
     * In secure mode the time the activity started, so only media taken after it is shown; else 0.
     */
    protected long mSecurityModeDatetime;
    /**
     * The fragment attached last.
     */
    protected Fragment mCurrentFragment;

    private final HashMap<String, Runnable> mDelayedTasks = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String name = null;
            for (Map.Entry<String, Runnable> task : mDelayedTasks.entrySet())
                if (task.getValue() == msg.obj)
                    name = task.getKey();
            if (name != null)
                FJSensorActivity.this.handleMessage(name);
            return true;
        }
    });

    private OrientationEventListener mOrientationListener;
    private LocationListener mLocationListener;
    private boolean mSensorsEnabled = true;
    private boolean mResumed;
    /**
     * Degrees the device is turned counter-clockwise from portrait, in steps of 90: 90 is the
     * landscape the camera screen is fixed to. -1 until the sensor reports.
     */
    private int mOrientation = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action))
            mCameraMode = 1;
        else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action))
            mCameraMode = 2;
        else if (MediaStore.ACTION_VIDEO_CAPTURE.equals(action))
            mCameraMode = 3;
        else
            mCameraMode = 0;
        if (action != null && action.endsWith("_SECURE")) {
            mSecurityModeDatetime = System.currentTimeMillis();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN)
                    return;
                // The sensor counts clockwise; the app counts the other way, as display rotations do.
                int degrees = (360 - (orientation + 45) / 90 * 90) % 360;
                if (degrees != mOrientation) {
                    mOrientation = degrees;
                    dispatchOrientation(degrees);
                }
            }
        };
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                dispatchLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
    }

    /**
     * 0 normal, 1 secure, 2 image capture, 3 video capture (see mCameraMode).
     */
    public int getCameraMode() {
        return mCameraMode;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        mCurrentFragment = fragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        startSensors();
    }

    @Override
    protected void onPause() {
        mResumed = false;
        stopSensors();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mDelayedTasks.clear();
        super.onDestroy();
    }

    /**
     * Switches the orientation and location updates off (while recording, say) and on again.
     */
    public void setSensorsEnable(boolean enable) {
        mSensorsEnabled = enable;
        if (enable)
            startSensors();
        else
            stopSensors();
    }

    private void startSensors() {
        if (!mSensorsEnabled || !mResumed)
            return;
        mOrientationListener.enable();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // The passive provider would repeat what the others report.
            for (String provider : locationManager.getProviders(true))
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
                    locationManager.requestLocationUpdates(provider, 10000, 10, mLocationListener);
        }
    }

    private void stopSensors() {
        mOrientationListener.disable();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
    }

    private void dispatchOrientation(int degrees) {
        if (this instanceof OrientationChangeListener)
            ((OrientationChangeListener) this).onOrientationChanged(degrees);
        if (mCurrentFragment instanceof OrientationChangeListener)
            ((OrientationChangeListener) mCurrentFragment).onOrientationChanged(degrees);
    }

    private void dispatchLocation(Location location) {
        if (this instanceof GeoLocationChangeListener)
            ((GeoLocationChangeListener) this).onGeoLocationChanged(location);
        if (mCurrentFragment instanceof GeoLocationChangeListener)
            ((GeoLocationChangeListener) mCurrentFragment).onGeoLocationChanged(location);
    }

    /**
     * Runs task on the UI thread after delayMs, unless cancelDelayedTask(name) comes first. A
     * task posted again under the same name replaces the pending one.
     */
    public void postDelayedTask(String name, Runnable task, long delayMs) {
        cancelDelayedTask(name);
        mDelayedTasks.put(name, task);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(0, task), delayMs);
    }

    public void cancelDelayedTask(String name) {
        Runnable task = mDelayedTasks.remove(name);
        if (task != null)
            mHandler.removeMessages(0, task);
    }

    /**
     * Called on the UI thread when the message posted under name comes due.
     */
    public void handleMessage(String name) {
        handleDelayedMessage(name);
    }

    /**
     * Runs the delayed task posted under name.
     */
    public void handleDelayedMessage(String name) {
        Runnable task = mDelayedTasks.remove(name);
        if (task != null)
            task.run();
    }
}
