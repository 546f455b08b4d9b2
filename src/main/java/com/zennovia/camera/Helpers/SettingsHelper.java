package com.zennovia.camera.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zennovia.base.Helpers.FJLog;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;
import com.zennovia.media.Camera.Interfaces.IFJCameraBase;
import com.zennovia.media.Camera.Interfaces.IFJVideoCamera;

/**
 * The app settings over the default SharedPreferences: the values the settings screen
 * (res/xml/settings.xml) writes under the same keys, and the camera last used.
 */
public class SettingsHelper {
    private static final String TAG = SettingsHelper.class.getSimpleName();

    public static final String MAX_BRIGHTNESS = "max_brightness";
    public static final String VOLUME_KEYS = "volume_keys";
    public static final String GEO_LOCATION = "geo_location";
    public static final String PHOTO_HISTOGRAM = "photo_histogram";
    public static final String GIF_QUALITY = "gif_quality";
    private static final String LAST_CAMERA_CLASS = "last_camera_class";
    private static final String LAST_TEMPLATE_ID = "last_template_id";
    private static final String LAST_CAMERA_POSITION = "last_camera_position";

    private final SharedPreferences mPrefs;

    private SettingsHelper(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A helper over the context's default preferences, which the framework itself keeps as one
     * instance, so a value the settings screen writes is read at once.
     */
    public static SettingsHelper getInstance(Context context) {
        return new SettingsHelper(context);
    }

    public boolean getMaxBrightness() {
        return mPrefs.getBoolean(MAX_BRIGHTNESS, false);
    }

    /**
     * 0 = the keys change the volume, 1 = shutter, 2 = zoom.
     */
    public int getVolumeKeysFunction() {
        return Integer.parseInt(mPrefs.getString(VOLUME_KEYS, "0"));
    }

    public boolean getGeoLocationEnable() {
        return mPrefs.getBoolean(GEO_LOCATION, false);
    }

    public boolean getPhotoShowHistogram() {
        return mPrefs.getBoolean(PHOTO_HISTOGRAM, false);
    }

    /**
     * AnimatedGIFCreator's resolution: 0 = low, 1 = medium, 2 = high.
     */
    public int getGIFQuality() {
        return Integer.parseInt(mPrefs.getString(GIF_QUALITY, "0"));
    }

    /**
     * The camera interface last used; IFJVideoCamera, as the fragment's default template, when
     * none is stored.
     */
    @SuppressWarnings("unchecked")
    public Class<? extends IFJCameraBase> getLastCameraClass() {
        try {
            return (Class<? extends IFJCameraBase>) Class.forName(
                    mPrefs.getString(LAST_CAMERA_CLASS, IFJVideoCamera.class.getName()));
        } catch (ClassNotFoundException e) {
            FJLog.error(TAG, "Unknown camera class", e);
            return IFJVideoCamera.class;
        }
    }

    public void setLastCameraClass(Class<? extends IFJCameraBase> cameraClass) {
        mPrefs.edit().putString(LAST_CAMERA_CLASS, cameraClass.getName()).apply();
    }

    public String getLastTemplateID() {
        return mPrefs.getString(LAST_TEMPLATE_ID, null);
    }

    public void setLastTemplateID(String templateId) {
        mPrefs.edit().putString(LAST_TEMPLATE_ID, templateId).apply();
    }

    public void setLastCameraPosition(FJCameraHelper.CameraPositionEnum position) {
        mPrefs.edit().putString(LAST_CAMERA_POSITION, position.name()).apply();
    }
}
