/*
 * Access to a context wrapper and its activity and package managers; ContextHelper implements it.
 */
package com.branevel.core.util;

import android.app.ActivityManager;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

public interface IContext {
    ContextWrapper getContext();

    ActivityManager getActivityManager();

    PackageManager getPackageManager();
}
