/*
 * Collects an ordered list of action-name and argument-array pairs under a fixed type label, and
 * toString renders the type and the list together. Instances are Serializable, so the type and the
 * action list are written along with them.
 */
package com.branevel;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/** Record of named actions with their arguments, grouped under a type. */
final class ActionRecord implements Serializable {
    /**
     * Keeps insertion order, and a repeated action name is stored as a separate entry.
     */
    private final List<AbstractMap.SimpleEntry<String, Object[]>> actions;
    private final String type;

    ActionRecord(final String type) {
        this.type = type;
        actions = new ArrayList<AbstractMap.SimpleEntry<String, Object[]>>();
    }

    final void addAction(final String action, final Object[] args) {
        actions.add(new AbstractMap.SimpleEntry<String, Object[]>(action, args));
    }

    final String getType() {
        return type;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers change this record.
     */
    final List<AbstractMap.SimpleEntry<String, Object[]>> getActions() {
        return actions;
    }

    @Override
    public final String toString() {
        return decodeString("").intern()
                + type
                + decodeString("").intern()
                + actions
                + '}';
    }

    /** Decodes an obfuscated string constant whose first char is the seed. */
    private static String decodeString(final String data) {
        final char[] encoded = data != null ? data.toCharArray() : (char[]) null;
        final char seed = encoded[0];
        final char[] output = new char[encoded.length - 1];
        for (int i = 1; i < encoded.length; i++) {
            // Each output char is the input char XORed with its index times the seed and with a
            // long constant, then narrowed to its low 16 bits.
            output[i - 1] = (char) (encoded[i] ^ i * seed ^ 8655833718175563807L);
        }
        return new String(output);
    }

}
