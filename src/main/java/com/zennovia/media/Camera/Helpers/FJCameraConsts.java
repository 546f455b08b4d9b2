/*
 * Static camera settings: two default camera ID strings, an auto-focus reset delay, and the widths
 * and weight for focus and metering regions, each private value read through its own getter.
 */
package com.zennovia.media.Camera.Helpers;

public class FJCameraConsts {
    public static String DEFAULT_VIDEO_CAMERA_ID =
            "00000000-0000-0000-0000-000000000000";
    public static String DEFAULT_PHOTO_CAMERA_ID =
            "00000000-0000-0000-0000-000000000001";
    /**
     * Private, so getAutoFocusResetDelay is the only way other classes read it.
     */
    private static int AF_CONTINOUS_DELAY = 4000;

    public static int getAutoFocusResetDelay() {
        return AF_CONTINOUS_DELAY;
    }

    /**
     * Plain, active and passive box widths for each of AF and AE, returned unchanged by their
     * getters.
     */
    private static final float AF_REGION_BOX = 0.2f;
    private static final float AF_ACTIVE_REGION_BOX = 0.24f;
    private static final float AF_PASSIVE_REGION_BOX = 0.27f;
    private static final float AE_REGION_BOX = 0.25f;
    private static final float AE_ACTIVE_REGION_BOX = 0.2f;
    private static final float AE_PASSIVE_REGION_BOX = 0.25f;

    /**
     * One weight value, exposed only through getMeteringRegionWeight.
     */
    private static final float REGION_WEIGHT = 0.022f;

    public static float getActiveAutoFocusRegionWidth() {
        return AF_ACTIVE_REGION_BOX;
    }

    public static float getActiveMeteringRegionWidth() {
        return AE_ACTIVE_REGION_BOX;
    }

    public static float getPassiveAutoFocusRegionWidth() {
        return AF_PASSIVE_REGION_BOX;
    }

    public static float getPassiveMeteringRegionWidth() {
        return AE_PASSIVE_REGION_BOX;
    }

    public static float getAutoFocusRegionWidth() {
        return AF_REGION_BOX;
    }

    public static float getMeteringRegionWidth() {
        return AE_REGION_BOX;
    }

    public static float getMeteringRegionWeight() {
        return REGION_WEIGHT;
    }

}
