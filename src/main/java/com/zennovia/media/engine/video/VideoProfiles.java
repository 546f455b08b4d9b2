package com.zennovia.media.engine.video;

import android.media.CamcorderProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * The CamcorderProfile qualities of the first back camera, from the smallest size up.
 */
public class VideoProfiles {
    private static final int[] QUALITIES = {
            CamcorderProfile.QUALITY_QCIF, CamcorderProfile.QUALITY_QVGA, CamcorderProfile.QUALITY_CIF,
            CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_1080P,
            CamcorderProfile.QUALITY_2160P};

    public static List<CamcorderProfile> getSupportedProfiles() {
        List<CamcorderProfile> profiles = new ArrayList<>();
        for (int quality : QUALITIES) {
            if (CamcorderProfile.hasProfile(quality))
                profiles.add(CamcorderProfile.get(quality));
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
