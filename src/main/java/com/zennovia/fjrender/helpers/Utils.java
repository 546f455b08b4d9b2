/*
 * Static helpers: comparisons between long values, such as timestamps, that allow a tolerance, and
 * a routine that copies every asset under themes into the app's private file storage.
 */
package com.zennovia.fjrender.helpers;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    /**
     * True when the values differ by at most t; t1=1000, t2=1030, t=33 gives 30 <= 33, so true.
     */
    public static boolean equalTolerance(long t1, long t2, long t) {
        return (Math.abs(t1 - t2) <= t);
    }

    /**
     * Less than, or equal within t; t1=1030, t2=1000, t=33 is true because 30 <= 33.
     */
    public static boolean lessOrEqualTolerance(long t1, long t2, long t) {
        return t1 < t2 || Math.abs(t1 - t2) <= t;
    }

    public static boolean greaterOrEqualTolerance(long t1, long t2, long t) {
        return t1 > t2 || Math.abs(t1 - t2) <= t;
    }

    /**
     * Strict: t1 must exceed t2 by more than t, so with t2=1000 and t=33 a t1 of 1033 is false and
     * 1034 is true.
     */
    public static boolean greaterTolerance(long t1, long t2, long t) {
        return t1 > (t2 + t);
    }

    /**
     * Writes each theme asset under the same name in the app's private files directory, replacing
     * any existing file. If listing fails, nothing is copied. An error on one theme is logged and
     * the loop moves on to the next.
     */
    public static void unpackAssets(Context context) {
        AssetManager assetManager = context.getAssets();
        String[] themes = null;
        try {
            themes = assetManager.list("themes");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (themes != null) {
            for (String theme : themes) {
                try {
                    InputStream is = assetManager.open("themes/" + theme);
                    FileOutputStream fos = context.openFileOutput(theme, Context.MODE_PRIVATE);
                    byte[] buffer = new byte[256];
                    int length;
                    do {
                        length = is.read(buffer);
                        if (length != -1) {
                            fos.write(buffer, 0, length);
                        }
                    } while (length != -1);
                    fos.flush();
                    fos.close();
                    is.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
