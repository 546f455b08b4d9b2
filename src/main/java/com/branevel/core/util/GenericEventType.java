package com.branevel.core.util;

/**
 * Events we are using. Each supertype (the "All..." values) has subtypes,
 * onto which we register callbacks.
 *
 */
public enum GenericEventType {
    ScreenOff,
    ScreenOn,
    ScreenOnUser, // screen on due to the user pushing the start button or something similar (as opposed to coming up to answer a phone call)
    AllScreenEvents,
    NotConnected,
    ConnectedByWiFi,
    ConnectedByMobile,
    AllNetworkEvents,
    PackageInstalled,
    PackageUpdated,
    PackageRemoved,
    AllPackageEvents,
}
