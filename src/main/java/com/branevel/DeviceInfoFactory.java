package com.branevel;

import android.content.Context;

import com.branevel.core.security.SecureUtility;
import com.branevel.core.storage.IPersistence;
import com.branevel.core.storage.ISharedPreferences;
import com.branevel.core.storage.SecuredFilePersistence;
import com.branevel.core.storage.SecuredPreferences;

import java.io.File;
import java.io.FileNotFoundException;

/** Where the SDK keeps its files, preferences and stored settings. */
final class DeviceInfoFactory {
    /** The job type the config-driven scheduler runs. */
    static final JobRecord typeTagHH = new JobRecord(0);

    private DeviceInfoFactory() {
    }

    static File getStorageRoot(Context context) {
        return context.getFilesDir();
    }

    /** Encrypted preferences named after the SDK's package, keyed by the app's package. */
    static ISharedPreferences getPreferences(Context context) {
        return new SecuredPreferences(context, getFlavorName(), new SecureUtility(context.getPackageName()), true);
    }

    /** The settings last stored, or null when none are. */
    static ConfigSnapshot getJobStore(Context context) {
        IPersistence<ConfigSnapshot> store =
                new SecuredFilePersistence<>(getStorageRoot(context).getPath(), ConfigSnapshot.class.getName());
        try {
            return store.read();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** Job tags are their job type in decimal; null for any other tag. */
    static JobRecord parseJobType(String tag) {
        try {
            return new JobRecord(Integer.parseInt(tag));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String getFlavorName() {
        return DeviceInfoFactory.class.getPackage().getName();
    }
}
