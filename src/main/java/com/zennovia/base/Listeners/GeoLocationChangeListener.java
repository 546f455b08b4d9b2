/*
 * Callback that receives a new Android Location from a position source.
 */
package com.zennovia.base.Listeners;

import android.location.Location;

public interface GeoLocationChangeListener {
    void onGeoLocationChanged(Location location);
}
