package com.branevel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/** What the SDK needs from the app and the device. */
final class EnvironmentChecker {
    private EnvironmentChecker() {
    }

    static boolean hasInstallerPackage(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName()) != null;
    }

    static boolean isPackageGranted(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
    }

    /** The job scheduler the SDK's jobs run on is there. */
    static boolean hasNonNullService(Context context) {
        return context.getSystemService(Context.JOB_SCHEDULER_SERVICE) != null;
    }
}
