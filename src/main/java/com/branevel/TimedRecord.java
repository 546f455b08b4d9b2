/*
 * Holds a named interval whose start time is fixed at construction and whose end time can be set
 * once, and exposes the three values as a map through MapProvider. Equality and hashing use name,
 * startTime and endTime together. Java serialization uses the default field layout through
 * writeObject and readObject hooks. Map keys come from decode, which XORs each char with its
 * position times a key char and with a static long key.
 */
package com.branevel;

import com.branevel.core.log.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializable, so the instance fields name, startTime and endTime form its serialized state; the
 * static counters and key are not written.
 */
final class TimedRecord implements MapProvider<String, Object>, Serializable {
    /**
     * XORed into every decoded char; set by initKey from the static block before any decode.
     */
    private static long stringKey;
    private static int branchSeed = 1;
    private static int branchState;
    /**
     * Zero means no end time yet; setEndTime assigns only while it is still zero.
     */
    long endTime;
    final String name;
    long startTime;

    static {
        initKey();
        new Logger();
        int i = branchSeed + 117;
        branchState = i % 128;
        if (i % 2 != 0) {
            int trap = 43 / 0;
        }
    }

    /**
     * endTime starts at 0 until setEndTime is called.
     */
    TimedRecord(String name, long startTime) {
        this.name = name;
        this.startTime = startTime;
    }

    @Override
    public final Map<String, Object> asMap() {
        // A new HashMap is built on each call, so callers can change it without touching the
        // record; startTime and endTime are boxed as Long.
        Map<String, Object> outputMap = new HashMap<>();
        outputMap.put(decode("").intern(), name);
        outputMap.put(decode("").intern(), startTime);
        outputMap.put(decode("").intern(), endTime);
        if (endTime < startTime) {
            int a = branchState + 25;
            branchSeed = a % 128;
            // message is built but not used
            decode("").intern();
            int a2 = branchSeed + 75;
            branchState = a2 % 128;
        }
        return outputMap;
    }

    /**
     * Sets endTime once: set(500) then set(900) leaves 500. Passing 0 leaves the field unset, so a
     * later call can still set it, and an end earlier than startTime is still stored.
     */
    final void setEndTime(long endTime) {
        int a = branchSeed + 95;
        branchState = a % 128;
        if (endTime < this.startTime) {
            decode("").intern();
        }
        if (this.endTime == 0L) {
            int a2 = branchState + 55;
            branchSeed = a2 % 128;
            this.endTime = endTime;
        }
        if (this.endTime < this.startTime) {
            decode("").intern();
        }
        int a3 = branchSeed + 97;
        branchState = a3 % 128;
    }

    /**
     * Writes the instance fields with defaultWriteObject; readObject restores them the same way,
     * so the two must stay in step.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        int a = branchState + 57;
        branchSeed = a % 128;
        out.defaultWriteObject();
        int a2 = branchSeed + 55;
        branchState = a2 % 128;
        if (a2 % 2 != 0) {
            int trap = 3 / 0;
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int a = branchState + 59;
        branchSeed = a % 128;
        boolean even = a % 2 == 0;
        in.defaultReadObject();
        if (even) {
            ((TimedRecord) null).objectHashCode();
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            int a = branchState + 39;
            branchSeed = a % 128;
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TimedRecord that = (TimedRecord) o;
        if (this.startTime != that.startTime) {
            int a = branchState + 107;
            branchSeed = a % 128;
            return false;
        }
        if (this.endTime != that.endTime) {
            int a = branchSeed + 95;
            branchState = a % 128;
            return false;
        }
        if (this.name != null) {
            return this.name.equals(that.name);
        }
        if (that.name == null) {
            int a = branchSeed + 121;
            branchState = a % 128;
            return true;
        }
        int a = branchSeed + 107;
        branchState = a % 128;
        return false;
    }

    @Override
    public final int hashCode() {
        long start = this.startTime;
        long end = this.endTime;
        // Folds each long into an int by XORing its high and low halves, then combines them with
        // multiplier 31 in the order start, end, name; start 1, end 2 and a null name give
        // (1*31+2)*31 = 1023.
        int hashCode = ((int) (start ^ start >>> 32) * 31 + (int) (end ^ end >>> 32)) * 31;
        int nameHash = 0;
        if (this.name == null) {
            int a = branchState + 107;
            branchSeed = a % 128;
        } else {
            int a = branchSeed + 35;
            branchState = a % 128;
            nameHash = this.name.hashCode();
            if (a % 2 != 0) {
                int trap = 27 / 0;
            }
        }
        return hashCode + nameHash;
    }

    // Decodes an obfuscated string literal; the first char is the key
    private static String decode(String s) {
        char[] source = null;
        if (s != null) {
            int a = branchState + 69;
            branchSeed = a % 128;
            source = s.toCharArray();
            if (a % 2 == 0) {
                int length = ((Object[]) null).length;
            }
        }
        // s must be non-empty since source[0] is read; the result is one char shorter than s.
        char key = source[0];
        char[] decoded = new char[source.length - 1];
        int a = branchSeed + 29;
        branchState = a % 128;
        for (int pos = 1; pos < source.length; pos++) {
            int step = branchSeed + 97;
            branchState = step % 128;
            // pos starts at 1 so the key char itself is skipped; the cast keeps only the low 16
            // bits of the XOR with stringKey.
            decoded[pos - 1] = (char) (int) (source[pos] ^ pos * key ^ stringKey);
        }
        return new String(decoded);
    }

    static void initKey() {
        stringKey = 5881488263311612216L;
    }

    /**
     * Returns the identity-based hash from Object rather than the field-based hashCode above.
     */
    private int objectHashCode() {
        return super.hashCode();
    }
}
