// Stand-in: a small working replacement for the DexGuard runtime's RootDetector (a commercial library that
// cannot be had here). It looks for an su binary on the PATH and in the usual places; it returns its argument
// when none is found and another value when one is.
package com.branevel.guardsquare.dexguard.runtime.detection;

import java.io.File;

public final class RootDetector {
    private static final String[] SU_DIRS = {"/sbin", "/system/bin", "/system/xbin", "/system/sd/xbin", "/su/bin",
            "/data/local/bin", "/data/local/xbin"};

    private RootDetector() {
    }

    public static int isDeviceRooted(int value) {
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (!dir.isEmpty() && new File(dir, "su").exists()) {
                    return ~value;
                }
            }
        }
        for (String dir : SU_DIRS) {
            if (new File(dir, "su").exists()) {
                return ~value;
            }
        }
        return value;
    }
}
