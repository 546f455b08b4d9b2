/*
 * Converts a Map into an org.json JSONObject, recursing through nested maps and iterables. to and
 * wrap call each other: to turns each key into a string and passes each value to wrap. wrap keeps
 * JSON containers, the JSON null marker, boxed primitives and strings as they are, turns iterables
 * into a JSONArray and maps into nested objects. Any other value becomes either its toString or
 * null, depending on its class's package.
 */
package com.branevel.core.util;

import org.json.JSONObject;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.Iterator;
import java.util.Map;

public class ReportHelper
{
    /**
     * Keys become names through toString, so keys with equal strings collide and the later one in
     * iteration order overwrites the earlier; a null key throws NullPointerException.
     */
    public static JSONObject to(final Map map) throws JSONException {
        final JSONObject json = new JSONObject();
        final Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            final int n = ReportHelper.nextSlot + 31;
            ReportHelper.lastSlot = n % 128;
            final Object key = iterator.next();
            // A JSONException from put propagates to the caller here, whereas wrap catches it for
            // nested maps and makes that value null.
            json.put(key.toString(), wrap(map.get(key)));
            if (n % 2 != 0) {
                // always throws a NullPointerException
                final int length = ((Object[]) null).length;
            }
            final int n2 = ReportHelper.nextSlot + 63;
            ReportHelper.lastSlot = n2 % 128;
        }
        final int n = ReportHelper.lastSlot + 59;
        ReportHelper.nextSlot = n % 128;
        return json;
    }
    
    private static Object wrap(final Object obj) {
        final int n = ReportHelper.lastSlot + 23;
        ReportHelper.nextSlot = n % 128;
        if (n % 2 == 0) {
            ((ReportHelper) null).superHashCode();
        }
        // JSONObject.put with a null value removes the name, so entries whose value is null are
        // left out of the result.
        if (obj == null) {
            final int n2 = ReportHelper.nextSlot + 51;
            ReportHelper.lastSlot = n2 % 128;
            return null;
        }
        if (obj instanceof JSONArray || obj instanceof JSONObject) {
            return obj;
        }
        // JSONObject.NULL reports itself equal to null, so the JSON null marker is kept rather
        // than converted.
        if (obj.equals(null)) {
            return obj;
        }
        try {
            // Iterables are checked before maps, and each element goes through wrap, so nesting
            // converts recursively; for example, the list [1, "a"] becomes a JSONArray holding 1
            // and "a".
            if (obj instanceof Iterable) {
                final JSONArray array = new JSONArray();
                final Iterator iterator = ((Iterable) obj).iterator();
                while (iterator.hasNext()) {
                    final int n2 = ReportHelper.nextSlot + 19;
                    ReportHelper.lastSlot = n2 % 128;
                    array.put(wrap(iterator.next()));
                }
                return array;
            }
            if (obj instanceof Map) {
                return to((Map) obj);
            }
        }
        catch (Exception ex) {
            // Any exception while converting a container, including a JSONException from a nested
            // map, makes the whole container null.
            return null;
        }
        // Boxed primitives and strings pass through unchanged so org.json can write them as JSON
        // values.
        if (obj instanceof Boolean || obj instanceof Byte) {
            return obj;
        }
        final int n2 = ReportHelper.nextSlot + 25;
        ReportHelper.lastSlot = n2 % 128;
        if (obj instanceof Character || obj instanceof Double) {
            return obj;
        }
        final int n3 = ReportHelper.nextSlot + 41;
        ReportHelper.lastSlot = n3 % 128;
        if (obj instanceof Float) {
            return obj;
        }
        final int n4 = ReportHelper.lastSlot + 53;
        ReportHelper.nextSlot = n4 % 128;
        if (obj instanceof Integer || obj instanceof Long) {
            return obj;
        }
        final int n5 = ReportHelper.lastSlot + 51;
        ReportHelper.nextSlot = n5 % 128;
        if (n5 % 2 == 0) {
            final int length = ((Object[]) null).length;
        }
        if (obj instanceof Short) {
            return obj;
        }
        final int n6 = ReportHelper.lastSlot + 91;
        ReportHelper.nextSlot = n6 % 128;
        if (n6 % 2 == 0) {
            // always throws an ArithmeticException
            final int trap = 66 / 0;
        }
        if (obj instanceof String) {
            return obj;
        }
        try {
            // Other objects are converted only if their class's package name starts with a decoded
            // prefix; getPackage can return null, and the resulting exception is caught below,
            // giving null.
            if (!obj.getClass().getPackage().getName().startsWith(decodeString(5, '\0', 0).intern())) {
                return null;
            }
            return obj.toString();
        }
        catch (Exception ex) {
            return null;
        }
    }
    private static long keyLong;
    private static char[] keyChars;
    private static int nextSlot = 1;
    private static int lastSlot = 0;

    // Decodes an obfuscated string from the key table.
    private static String decodeString(final int n, final char c, final int n2) {
        // Reads n entries from keyChars starting at n2, XORing each with i * keyLong and with c
        // and keeping the low 16 bits.
        final int first = ReportHelper.nextSlot + 55;
        ReportHelper.lastSlot = first % 128;
        final char[] array = new char[n];
        int i = 0;
        while (i < n) {
            final int step = ReportHelper.lastSlot + 19;
            ReportHelper.nextSlot = step % 128;
            if (step % 2 == 0) {
                array[i] = (char) (int) ((ReportHelper.keyChars[n2 >>> i] & (i ^ ReportHelper.keyLong)) % c);
                i += 30;
                continue;
            }
            array[i] = (char) (int) (ReportHelper.keyChars[n2 + i] ^ i * ReportHelper.keyLong ^ c);
            ++i;
        }
        final String s = new String(array);
        final int last = ReportHelper.lastSlot + 19;
        ReportHelper.nextSlot = last % 128;
        if (last % 2 == 0) {
            final int length = ((Object[]) null).length;
        }
        return s;
    }
    
    static {
        // Set when the class loads, before to or wrap can reach decodeString.
        ReportHelper.keyLong = -4893819209643139711L;
        ReportHelper.keyChars = new char[] {};
    }

    private int superHashCode() {
        // Returns the superclass hashCode.
        return super.hashCode();
    }
}
