package com.zennovia.gallery;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Screen facts the gallery screens use to keep their bars clear of the system navigation bar.
 */
public class GalleryUtils {
    private GalleryUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }

    /**
     * The bar's height at the bottom of a portrait screen, or its width at the side of a landscape
     * one; 0 when the system does not say.
     */
    public static int getNavigationBarSize(Context context, boolean landscape) {
        Resources res = context.getResources();
        int id = res.getIdentifier(landscape ? "navigation_bar_width" : "navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
