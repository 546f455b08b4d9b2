package com.zennovia.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Opens the preference's dialog as a tap does and picks the entry at index. */
    private void choose(SettingsActivity activity, String key, int index) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == activity.findPreference(key))
                list.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addProfile(int quality, int width, int height) {
        ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(
                0, quality, 0, 0, 30, 0, 0, width, height, 0, 0, 0));
    }

    @Test
    public void renderQualityListsDeviceProfilesAndStoresChoice() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        addProfile(CamcorderProfile.QUALITY_480P, 720, 480);
        addProfile(CamcorderProfile.QUALITY_1080P, 1920, 1080);
        SettingsActivity activity = open();
        ListPreference pref = (ListPreference) activity.findPreference("render_video_size");
        // Nothing stored yet: the summary names the largest quality the device has.
        assertEquals("1080P (1920 x 1080)", pref.getSummary());
        choose(activity, "render_video_size", 0);
        assertArrayEquals(new CharSequence[]{"480P (720 x 480)", "1080P (1920 x 1080)"}, pref.getEntries());
        assertEquals(String.valueOf(CamcorderProfile.QUALITY_480P), PreferenceManager
                .getDefaultSharedPreferences(activity).getString("render_video_size", null));
        assertEquals("480P (720 x 480)", pref.getSummary());
    }
}
