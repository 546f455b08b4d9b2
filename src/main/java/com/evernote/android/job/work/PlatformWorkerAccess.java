package com.evernote.android.job.work;

import android.os.Bundle;

import java.util.Collection;

/**
 * Opens android-job's package-private worker helpers to the SDK's copy of PlatformWorker
 * (com.branevel.com.evernote.android.job.work), so it shares the library's job tags and transient bundles.
 */
public final class PlatformWorkerAccess {
    private PlatformWorkerAccess() {
    }

    public static int getJobIdFromTags(Collection<String> tags) {
        return JobProxyWorkManager.getJobIdFromTags(tags);
    }

    public static Bundle getBundle(int jobId) {
        return TransientBundleHolder.getBundle(jobId);
    }

    public static void cleanUpBundle(int jobId) {
        TransientBundleHolder.cleanUpBundle(jobId);
    }
}
