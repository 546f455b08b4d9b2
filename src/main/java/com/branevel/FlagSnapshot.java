/*
 * Holds five package-visible boolean flags that other code sets directly, and asMap packs them
 * into an inner map stored under one key of an outer map. The map keys are produced by
 * decodeString, which runs KeyMixer.mix once per char and XORs the result with three static key
 * fields.
 */
package com.branevel;

import com.cipher.core.KeyMixer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Snapshot of five boolean flags, exposed as a map nested under one key. */
final class FlagSnapshot implements MapProvider<String, Object>, Serializable {
    private static long keyLong;
    private static char keyChar = '\u8ba2';
    private static int keyInt;
    /**
     * Each flag stays false until it is set.
     */
    boolean flagD;
    boolean flagE;
    boolean flagF;
    boolean flagH;
    boolean flagK;

    /**
     * @see MapProvider#asMap()
     */
    @Override
    public final Map<String, Object> asMap() {
        // A new pair of maps is built on each call, so changes to a returned map do not reach the
        // flags.
        final Map<String, Object> map = new HashMap<String, Object>();
        final Map<String, Object> inner = new HashMap<String, Object>();
        inner.put(decodeString("", "", '\u4aa9', -1339649897, "").intern(), flagF);
        inner.put(decodeString("", "", '\ufc66', 0, "").intern(), flagE);
        inner.put(decodeString("", "", '\ub93f', 0, "").intern(), flagH);
        inner.put(decodeString("", "", '\u5958', 562541447, "").intern(), flagD);
        inner.put(decodeString("", "", '\u57fd', 1487844862, "").intern(), flagK);
        // The outer map holds only this one entry.
        map.put(decodeString("", "", '\0', -1992280341, "").intern(), inner);
        return map;
    }

    /** Decodes an obfuscated string constant from a mixing state, a key and the encoded data. */
    private static String decodeString(final String state, final String key, final char mask, final int keyOffset, final String data) {
        final char[] encoded = data != null ? data.toCharArray() : (char[]) null;
        final char[] seed = key != null ? key.toCharArray() : (char[]) null;
        final char[] scratch = (state != null ? state.toCharArray() : (char[]) null).clone();
        final char[] decoded = seed.clone();
        scratch[0] = (char) (mask ^ scratch[0]);
        // keyOffset is added to the third key char, so the key must have at least three chars or
        // this throws.
        decoded[2] += (char) keyOffset;
        final char[] output = new char[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // KeyMixer.mix runs once for each index before the XOR.
            KeyMixer.mix(scratch, decoded, i);
            // scratch is read at (i + 3) % 4, so i = 0 uses slot 3, i = 1 uses slot 0, and so on
            // through four slots; scratch therefore needs at least four chars.
            output[i] = (char) (int) (encoded[i] ^ scratch[(i + 3) % 4] ^ keyLong ^ keyInt ^ keyChar);
        }
        return new String(output);
    }

}
