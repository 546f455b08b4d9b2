package com.branevel;

import android.content.Context;

/** Runs the SDK's usage analytics; started after each job run. */
final class AnalyticsService {
    private AnalyticsService() {
    }

    static void start(Context context) {
        UsageTracker.startWorker(context);
    }
}
