package com.zennovia.media.engine.video;

import android.media.CamcorderProfile;

import com.zennovia.media.Camera.Helpers.FJCameraHelper.CameraVideoSizeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * The CamcorderProfile qualities of the first back camera, from the smallest size up.
 */
public class VideoProfiles {
    public static List<CamcorderProfile> getSupportedProfiles() {
        List<CamcorderProfile> profiles = new ArrayList<>();
        for (CameraVideoSizeEnum size : CameraVideoSizeEnum.values()) {
            if (CamcorderProfile.hasProfile(size.getQuality()))
                profiles.add(CamcorderProfile.get(size.getQuality()));
        }
        return profiles;
    }

    /**
     * The largest supported quality, or QUALITY_HIGH when the device has none of the listed ones.
     */
    public static int getDefaultQuality() {
        List<CamcorderProfile> profiles = getSupportedProfiles();
        return profiles.isEmpty() ? CamcorderProfile.QUALITY_HIGH : profiles.get(profiles.size() - 1).quality;
    }
}
