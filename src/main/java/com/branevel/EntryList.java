/*
 * Holds TaggedRecord items as an ArrayList and turns them into a nested map. asMap collects each
 * record's own map into one list, in list order, and stores that list under a single string key
 * produced by decryptString. decryptString shifts each char by key minus shiftKey, then may rotate
 * and reverse the array. Both methods step the static seedCounter and stateCounter, which all
 * instances share.
 */
package com.branevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class EntryList extends ArrayList<TaggedRecord> implements MapProvider<String, Map<String, Object>>, Serializable {

    /**
     * Subtracted from every char after the per-call key is added, so the net shift per char is key
     * minus this value, wrapped to 16 bits by the char casts.
     */
    private static int shiftKey = 136;

    /**
     * Both counters start at 1 and 0 and change only as a non-negative sum modulo 128, so they
     * stay in 0 to 127; being static, every instance and both methods step the same pair.
     */
    private static int seedCounter = 1;
    private static int stateCounter;

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public final Map<String, Map<String, Object>> asMap() {
        // Sized to the current element count and filled in iteration order, one map per record; an
        // empty list yields an empty list under the key.
        ArrayList eventMap = new ArrayList(size());
        Iterator<TaggedRecord> iterator = iterator();
        while (iterator.hasNext()) {
            int step = seedCounter + 13;
            stateCounter = step % 128;
            int parity = step % 2;
            eventMap.add(iterator.next().asMap());
            int after = stateCounter + 121;
            seedCounter = after % 128;
            int afterParity = after % 2;
        }
        HashMap resultMap = new HashMap();
        // intern returns the canonical String instance for the decoded text, so every call stores
        // its list under an equal, shared key object.
        resultMap.put(decryptString(8, false, 3, "", 241)
                .intern(), eventMap);
        return resultMap;
    }

    // Decodes an encoded string constant: shifts each char, then optionally rotates and reverses.
    private static String decryptString(int length, boolean reverse, int rotate, String text,
                                        int key) {
        char[] textChars = (text != null) ? text.toCharArray() : null;
        char[] decoded = new char[length];
        for (int index = 0; index < length; index++) {
            decoded[index] = (char) (textChars[index] + key);
            decoded[index] -= shiftKey;
            int step = seedCounter + 57;
            stateCounter = step % 128;
            int parity = step % 2;
        }
        if (rotate > 0) {
            int step = stateCounter + 37;
            seedCounter = step % 128;
            int parity = step % 2;
            // Left rotation by rotate places: for length 5 and rotate 2, abcde is copied aside, ab
            // lands at indexes 3 and 4 and cde at 0 to 2, giving cdeab.
            char[] shiftBuffer = new char[length];
            System.arraycopy(decoded, 0, shiftBuffer, 0, length);
            System.arraycopy(shiftBuffer, 0, decoded, length - rotate, rotate);
            System.arraycopy(shiftBuffer, rotate, decoded, 0, length - rotate);
        }
        if (reverse) {
            char[] reverseBuffer = new char[length];
            int step = seedCounter + 21;
            stateCounter = step % 128;
            int parity = step % 2;
            for (int index = 0; index < length; index++) {
                int next = seedCounter + 33;
                stateCounter = next % 128;
                if (next % 2 == 0) {
                    // Mirrors the array: index 0 takes the last char and index length-1 the first.
                    reverseBuffer[index] = decoded[length - index - 1];
                }
                else {
                    reverseBuffer[index] = decoded[(length >>> index) % 0];
                }
            }
            decoded = reverseBuffer;
        }
        return new String(decoded);
    }
}
