/*
 * Persists request items in a size-limited folder named by the MD5 of the app id, under the
 * storage root from DeviceInfoFactory. storeEntry wraps a key and value in an ObjRequestItem with
 * an absolute expiry time. It refuses values that contain a marker string produced by decodeInts.
 * decodeInts turns int pairs into characters through XxteaCipher, using key words that initKeys
 * sets in the static block.
 */
package com.branevel;

import android.content.Context;

import com.cipher.support.XxteaCipher;
import com.branevel.core.io.BaseRestrictedFolder;
import com.branevel.core.io.IRestrictedFolder;
import com.branevel.core.io.ObjRequestItem;
import com.branevel.core.log.Logger;
import com.branevel.core.security.SecureUtility;

import java.io.File;

/**
 * Stores request items in a restricted folder named after the MD5 of the given id.
 */
final class RequestCache {

    private static int cursor = 1;
    private static int[] keyWords;
    private static int flowState;

    private IRestrictedFolder<ObjRequestItem> folder;

    static {
        // Runs before any decodeInts call, which clones keyWords and would fail on a null array.
        initKeys();
        new Logger();
        flowState = (cursor + 53) % 128;
    }

    RequestCache(final Context context, final String appId) {
        final File storageRoot = DeviceInfoFactory.getStorageRoot(context);
        final String md5Name;
        md5Name = SecureUtility.md5(appId);

        // The folder path depends only on the MD5 of appId, so caches built with the same id share
        // one directory; 10485760 is 10 × 1024 × 1024.
        final IRestrictedFolder<ObjRequestItem> innerFolder = new BaseRestrictedFolder<>(new File(storageRoot, md5Name),
                10485760L); // 10 MB limit
        this.folder = innerFolder;
    }

    /**
     * store a key value pair
     *
     * @param key   the key to store
     * @param value the value to store
     * @return Boolean true if stored, false if the value contains the marker or storing failed
     */
    final Boolean storeEntry(final String key, final String value) {

        decodeInts(new int[]{}, 29).intern();

        // A null value fails at contains below, before any item is built.
        final String object_key = decodeInts(new int[]{}, 4).intern();

        if (value.contains(object_key)) {
            flowState = (cursor + 17) % 128;
            if (flowState % 2 != 0) {
                int trap = 18 / 0;
            }
            return Boolean.FALSE;
        }

        // 172800000 ms is 48 × 3600 × 1000, added to the current time to give an absolute expiry
        // stamp.
        final ObjRequestItem keyValue = new ObjRequestItem(value, key, System.currentTimeMillis() + 172800000L); // 2 days

        decodeInts(new int[]{}, 19).intern();

        // Success is judged only by put returning a non-null result.
        if (folder.put(keyValue) != null) {
            cursor = (flowState + 49) % 128;
            return true;
        }

        return false;
    }

    /**
     * Each pair values[i], values[i + 1] is split into high and low 16-bit halves, giving four
     * chars that are processed in place and copied to res[2i] to res[2i + 3]. An odd-length array
     * reads past its end. The result keeps only the first l characters, so l must not exceed twice
     * the array length.
     */
    private static String decodeInts(final int[] values, final int l) {
        flowState = (cursor + 117) % 128;
        final char[] buf = new char[4];
        final char[] res = new char[values.length << 1];

        // Works on a copy, so whatever process does to its key array leaves keyWords unchanged for
        // later calls.
        final int[] key = keyWords.clone();

        int i = 0;

        while (i < values.length) {
            buf[0] = (char) (values[i] >> 16);
            buf[1] = (char) values[i];
            final int n = i + 1;
            buf[2] = (char) (values[n] >> 16);
            buf[3] = (char) values[n];
            XxteaCipher.process(buf, key, false);
            res[2 * i] = buf[0];
            res[2 * i + 1] = buf[1];
            res[2 * i + 2] = buf[2];
            res[2 * i + 3] = buf[3];
            i += 2;
            flowState = (cursor + 19) % 128;
        }

        return new String(res, 0, l);
    }

    static void initKeys() {
        keyWords = new int[]{};
    }
}
