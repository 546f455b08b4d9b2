/*
 * Gives IContext access by wrapping the given Context in a new ContextWrapper. The system services
 * are fetched through that wrapper.
 */
package com.branevel.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

public class ContextHelper implements IContext {
    private final ContextWrapper context;

    public ContextHelper(Context context) {
        this.context = new ContextWrapper(context);
    }

    @Override
    public ContextWrapper getContext() {
        return context;
    }

    @Override
    public ActivityManager getActivityManager() {
        // Looked up through the wrapper on each call and never cached.
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }
}
