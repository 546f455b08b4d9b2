/*
 * Drives the settings screen under Robolectric the way a user would, tapping list rows and picking
 * dialog entries, then checks what lands in the default shared preferences, what SettingsHelper
 * reads back and what the summaries show. Each test seeds its state before open(), because the
 * lists are built while the activity is set up: camera preferences, or a shadow camera with
 * camcorder profiles. The helpers run in order: open, then tap or choose, each ending with an idle
 * of the main looper so posted click work has run before any assertion.
 */
package com.zennovia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.zennovia.camera.Helpers.SettingsHelper;
import com.zennovia.media.Camera.Helpers.FJCameraHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * setup() takes the activity through its lifecycle to resumed, so the preference lists reflect
     * whatever the test stored beforehand.
     */
    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the preference's row in the screen's list. */
    private void tap(SettingsActivity activity, String key) {
        ListView list = activity.getListView();
        // Matches by identity against the Preference object. If the key has no row, nothing is
        // clicked and the caller's later steps fail instead.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == activity.findPreference(key))
                list.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference and picks the entry at index in its dialog. */
    private void choose(SettingsActivity activity, String key, int index) {
        tap(activity, key);
        // Relies on the tap having opened a list dialog, which is then the latest one. The idle
        // lets the pick's storing and summary update run before the caller asserts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String stored(String key) {
        // Returns null when the key was never stored, so an assertion on it fails rather than
        // matching a default.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, null);
    }

    /**
     * Registers, for camera id 0, a profile at the given quality that carries the width and height
     * the screen is expected to show.
     */
    private static void addProfile(int quality, int width, int height) {
        ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(
                0, quality, 0, 0, 30, 0, 0, width, height, 0, 0, 0));
    }

    /** The rule the camera screen and the GIF maker rest on: the screen stores under the keys SettingsHelper reads. */
    @Test
    public void screenChangesAreWhatSettingsHelperReturns() {
        SettingsActivity activity = open();
        // max_brightness is only tapped, so one tap is expected to switch it on; the other two
        // keys pick the third entry, index 2, of their dialogs.
        tap(activity, "max_brightness");
        choose(activity, "volume_keys", 2);
        choose(activity, "gif_quality", 2);
        // Read after the changes: the asserted 2s hold only while the third entry of each list is
        // stored as a value SettingsHelper returns as 2.
        SettingsHelper settings = SettingsHelper.getInstance(activity);
        assertTrue(settings.getMaxBrightness());
        assertEquals(2, settings.getVolumeKeysFunction());
        assertEquals(2, settings.getGIFQuality());
    }

    @Test
    public void photoRatioListsStoredBackRatiosAndStoresChoice() {
        Context context = RuntimeEnvironment.getApplication();
        // Seeds the back camera's own preferences with the ratios it offers, each as
        // ratio:resolution, and 4x3 as the current choice.
        SharedPreferences back =
                FJCameraHelper.GetCameraPreferences(context, FJCameraHelper.CameraPositionEnum.BACK_CAMERA);
        FJCameraHelper.SetPropery(back, FJCameraHelper.PHOTO_RATIOS,
                new HashSet<>(Arrays.asList("4x3:4000x3000", "16x9:4000x2250")), null);
        FJCameraHelper.SetPropery(back, FJCameraHelper.CameraPropertyEnum.PHOTORATIO.name(), "4x3", FJCameraHelper.DEFAULT);
        SettingsActivity activity = open();
        ListPreference pref = (ListPreference) activity.findPreference("photoratio_back");
        assertEquals("4 : 3", pref.getSummary());
        CharSequence[] values = pref.getEntryValues();
        // The index is looked up from the entry values, so the test does not depend on list order;
        // "16x9" missing would give -1 and no valid pick.
        choose(activity, "photoratio_back", Arrays.asList(values).indexOf("16x9"));
        assertEquals("16x9", stored("photoratio_back"));
        assertEquals("16 : 9", pref.getSummary());
        // The front camera never opened: its list is empty and the screen still opens.
        assertEquals(0, ((ListPreference) activity.findPreference("photoratio_front")).getEntries().length);
    }

    @Test
    public void renderQualityListsDeviceProfilesAndStoresChoice() {
        // A back-facing camera 0 is registered so the screen has a device whose camcorder profiles
        // it can list.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        addProfile(CamcorderProfile.QUALITY_480P, 720, 480);
        addProfile(CamcorderProfile.QUALITY_1080P, 1920, 1080);
        SettingsActivity activity = open();
        ListPreference pref = (ListPreference) activity.findPreference("render_video_size");
        // Nothing stored yet: the summary names the largest quality the device has.
        assertEquals("1080P (1920 x 1080)", pref.getSummary());
        // Index 0 is 480P because the entries are listed in ascending quality, as the next
        // assertion shows.
        choose(activity, "render_video_size", 0);
        assertArrayEquals(new CharSequence[]{"480P (720 x 480)", "1080P (1920 x 1080)"}, pref.getEntries());
        // The stored value is the CamcorderProfile quality constant as a string, not the label.
        assertEquals(String.valueOf(CamcorderProfile.QUALITY_480P), stored("render_video_size"));
        assertEquals("480P (720 x 480)", pref.getSummary());
    }
}
