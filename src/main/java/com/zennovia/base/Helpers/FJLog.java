/*
 * Static wrappers over android.util.Log. The category overloads log only when the category's bit
 * is set in sCategories, and all six categories start switched on. The startMs overloads append
 * the milliseconds since startMs before logging through the matching plain overload.
 */
package com.zennovia.base.Helpers;

import android.util.Log;

/**
 * The app's logger: plain messages through android.util.Log, category messages only
 * for the categories switched on in {@link #sCategories}.
 */
public final class FJLog {
    /**
     * Each constant is a distinct bit, so categories combine with | and are tested with &.
     */
    public static final int DEBUG_CAMERA = 1;
    public static final int DEBUG_MEDIA = 1 << 1;
    public static final int DEBUG_MEDIASERVER = 1 << 2;
    public static final int DEBUG_GALLERY = 1 << 3;
    public static final int DEBUG_RENDERER_CODECS = 1 << 4;
    public static final int DEBUG_RENDERER_ORCH = 1 << 5;

    /**
     * Public and mutable, so a category can be silenced at runtime, for example with sCategories
     * &= ~DEBUG_GALLERY.
     */
    public static int sCategories = DEBUG_CAMERA | DEBUG_MEDIA | DEBUG_MEDIASERVER | DEBUG_GALLERY
            | DEBUG_RENDERER_CODECS | DEBUG_RENDERER_ORCH;

    private FJLog() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /** Logs msg with the milliseconds passed since startMs. */
    public static void debug(String tag, String msg, long startMs) {
        // startMs is measured by System.currentTimeMillis. With a start of 1000 and a current time
        // of 1250, the log line reads "msg (250 ms)".
        debug(tag, msg + " (" + (System.currentTimeMillis() - startMs) + " ms)");
    }

    public static void debug(int category, String tag, String msg) {
        // A combined category logs if any of its bits is enabled. For example, DEBUG_CAMERA |
        // DEBUG_MEDIA (value 3) logs while either one is on.
        if ((sCategories & category) != 0) Log.d(tag, msg);
    }

    /** Logs msg with the milliseconds passed since startMs. */
    public static void debug(int category, String tag, String msg, long startMs) {
        // The timed message is built before the category check, then filtered the same way as an
        // untimed one.
        debug(category, tag, msg + " (" + (System.currentTimeMillis() - startMs) + " ms)");
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
