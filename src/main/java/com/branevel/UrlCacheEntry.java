/*
 * Holds one cached URL record made of a key, URL, timestamp, expired flag and label. Equality and
 * hashing use only the URL, timestamp and expired flag. asMap exposes all five fields under string
 * keys produced by a private char-shifting routine. Custom serialization hooks write and read the
 * fields in a fixed order. compareTo puts larger timestamps first, and rewriteUrl replaces the URL
 * through a Config.
 */
package com.branevel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

final class UrlCacheEntry implements MapProvider<String, Object>, Serializable, Comparable {
    private String url;
    private long timestamp;
    private boolean expired;
    private String label;
    private String key;

    UrlCacheEntry(String key, String url, long timestamp, boolean expired, String label) {
        if (key == null || url == null || label == null) {
            // Timestamp and expired are primitives, so only the three strings need checking; this
            // also keeps url non-null for hashCode.
            throw new NullPointerException(decryptString(56, false, 14, "", 272).intern());
        }
        this.key = key;
        this.url = url;
        this.timestamp = timestamp;
        this.expired = expired;
        this.label = label;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && getClass() == obj.getClass()) {
            // Key and label are ignored here, so two entries that differ only in those fields are
            // equal.
            UrlCacheEntry entry = (UrlCacheEntry) obj;
            if (timestamp != entry.timestamp) {
                return false;
            } else if (expired != entry.expired) {
                return false;
            } else {
                if (url != null) {
                    return url.equals(entry.url);
                } else if (entry.url == null) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public final Map<String, Object> asMap() {
        // A fresh map is built on each call, so changes to it do not reach this entry. Timestamp
        // and expired are boxed to Long and Boolean.
        Map<String, Object> map = new HashMap<>();
        map.put(decryptString(1, false, 1, "", 287).intern(), this.url);
        map.put(decryptString(3, false, 1, "", 283).intern(), this.label);
        map.put(decryptString(7, false, 6, "", 284).intern(), this.key);
        map.put(decryptString(2, true, 2, "", 289).intern(), this.timestamp);
        map.put(decryptString(2, true, 2, "", 277).intern(), this.expired);
        return map;
    }

    @Override
    public final int hashCode() {
        int result;
        result = url.hashCode() * 31;
        // Combines the same three fields that equals uses, folding the 64-bit timestamp into an
        // int by XOR of its high and low halves, so equal entries hash alike.
        result = (((result + ((int) (this.timestamp ^ (this.timestamp >>> 32)))) * 31) + (this.expired ? 1 : 0));
        return result;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // readObject must read these in exactly this order: key, url, timestamp, expired, label.
        // writeUTF throws NullPointerException for a null string and UTFDataFormatException past
        // 65535 encoded bytes.
        out.writeUTF(this.key);
        out.writeUTF(this.url);
        out.writeLong(this.timestamp);
        out.writeBoolean(this.expired);
        out.writeUTF(this.label);
    }

    private void readObject(ObjectInputStream objIn) throws IOException, ClassNotFoundException {
        objIn.defaultReadObject();
        this.key = objIn.readUTF();
        this.url = objIn.readUTF();
        this.timestamp = objIn.readLong();
        this.expired = objIn.readBoolean();
        this.label = objIn.readUTF();
    }

    final void rewriteUrl(Config config) {
        // Changing url changes both hashCode and equals, so an entry should not be rewritten while
        // it is held in a hash-based set or used as a map key.
        this.url = config.resolveUri(this.url);
    }

    // Newer entries (larger timestamp) sort first.
    @Override
    public final int compareTo(Object another) {
        // Throws ClassCastException for any other type. Comparing directly rather than subtracting
        // avoids long overflow: timestamps 100 against 200 give 1. Equal timestamps compare as 0
        // even when the urls differ.
        UrlCacheEntry anotherCompanion = (UrlCacheEntry) another;
        if (this.timestamp < anotherCompanion.timestamp) {
            return 1;
        }
        if (this.timestamp > anotherCompanion.timestamp) {
            return -1;
        }
        return 0;
    }

    // Decodes an obfuscated string: shifts each char, rotates, then optionally reverses.
    private static String decryptString(int keyValueSeed, boolean isNeedInversion, int rotateSeed, String keyRef, int delta) {
        char[] keyChars = keyRef == null ? null : keyRef.toCharArray();
        char[] resultChars = new char[keyValueSeed];
        int j = 0;
        while (j < keyValueSeed) {
            // Key char plus delta minus 174, wrapping modulo 65536. The key must hold at least
            // keyValueSeed chars.
            resultChars[j] = (char) (keyChars[j] + delta);
            resultChars[j] = (char) (resultChars[j] - 174);
            j++;
        }
        if (rotateSeed > 0) {
            char[] swap = new char[keyValueSeed];
            System.arraycopy(resultChars, 0, swap, 0, keyValueSeed);
            // Left rotation, with rotateSeed at most keyValueSeed: "abcde" with 2 becomes "cdeab".
            int blockSize = keyValueSeed - rotateSeed;
            System.arraycopy(swap, 0, resultChars, blockSize, rotateSeed);
            System.arraycopy(swap, rotateSeed, resultChars, 0, blockSize);
        }
        // Reversal runs after the rotation, so with both steps "abcde" and 2 give "baedc".
        if (isNeedInversion) {
            char[] array = new char[keyValueSeed];
            for (int index = 0; index < keyValueSeed; index++) {
                array[index] = resultChars[(keyValueSeed - index) - 1];
            }
            resultChars = array;
        }
        return new String(resultChars);
    }
}
