// Stand-in: a small working replacement for the DexGuard runtime's EmulatorDetector (a commercial library that
// cannot be had here). It reads the build properties an emulator sets; it returns its argument when nothing is
// detected and another value when it is.
package com.branevel.guardsquare.dexguard.runtime.detection;

import android.content.Context;
import android.os.Build;

public final class EmulatorDetector {
    private EmulatorDetector() {
    }

    public static int isRunningInEmulator(Context context, int value) {
        boolean emulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.startsWith("sdk") || Build.MANUFACTURER.contains("Genymotion");
        return emulator ? ~value : value;
    }
}
