/*
 * Adapts an Android Context to AppConfig. The application context, ActivityManager and
 * PackageManager come from one ContextHelper built in the constructor. The preferences store is
 * fetched once from DeviceInfoFactory and handed back as is on every getPreferences call.
 */
package com.branevel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import com.branevel.core.storage.ISharedPreferences;
import com.branevel.core.util.ContextHelper;
import com.branevel.core.util.IContext;

final class AppContextWrapper implements AppConfig {

    private final ISharedPreferences preferences;

    private final IContext contextHelper;

    /**
     * Both collaborators are created eagerly, so every caller of this wrapper sees the same
     * preferences instance.
     */
    AppContextWrapper(final Context context) {
        this.contextHelper = new ContextHelper(context);
        this.preferences = DeviceInfoFactory.getPreferences(context);
    }

    @Override
    public final ContextWrapper getContext() {
        return contextHelper.getContext();
    }

    @Override
    public final ActivityManager getActivityManager() {
        return contextHelper.getActivityManager();
    }

    @Override
    public final PackageManager getPackageManager() {
        return contextHelper.getPackageManager();
    }

    @Override
    public final ISharedPreferences getPreferences() {
        return preferences;
    }


}
