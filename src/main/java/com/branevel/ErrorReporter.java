package com.branevel;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Who the SDK reports as: the app, the device and the integration token the jobs set. */
final class ErrorReporter {
    private static final ErrorReporter instance = new ErrorReporter();
    private AppConfig context;
    private String token;

    static ErrorReporter getInstance() {
        return instance;
    }

    static String getModel() {
        return Build.MODEL;
    }

    final void setContext(AppConfig context) {
        this.context = context;
    }

    final void setToken(String token) {
        this.token = token;
    }

    final String getToken() {
        return token;
    }

    final String getAppPackageName() {
        return context == null ? null : context.getContext().getPackageName();
    }

    final String getAndroidId() {
        return context == null ? null
                : Settings.Secure.getString(context.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** A stable id for this app on this device. */
    final String getInstallId() {
        Context app = context.getContext();
        return UUID.nameUUIDFromBytes((app.getPackageName() + getAndroidId()).getBytes()).toString();
    }

    /**
     * The identification headers sent with every upload. The SDK hides its header names, so none
     * can be named here and the map starts empty.
     */
    final Map<String, String> getBasicInfo() {
        return new HashMap<>();
    }

    /**
     * The identification and device details added to reports. The SDK hides its report keys, so
     * none can be named here and the map starts empty; the report adds its own entries.
     */
    final Map<String, Object> getExtendedInfo() {
        return new HashMap<>();
    }
}
