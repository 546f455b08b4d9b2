/*
 * Holds the mode constants 1, 2 and 3 plus an array of them. The static initializer sets decodeKey
 * through initKeys first, then interleaves three decodeChars calls with the constant assignments.
 * values hands out copies of that array.
 */
package com.branevel;

final class PollMode {
    private static int decodeKey;
    private static int flowState;
    public static final int MODE_SINGLE;
    public static final int MODE_PAIR;
    public static final int MODE_TRIPLE;
    private static final int[] modeValues;
    private static int cursor = 1;

    static {
        // Must run before any decodeChars call, because decodeKey is subtracted from each
        // character and would otherwise still be 0.
        initKeys();
        decodeChars(9, false, 2, "", 194).intern();
        MODE_SINGLE = 1;
        decodeChars(7, false, 6, "", 191).intern();
        MODE_PAIR = 2;
        decodeChars(8, true, 7, "", 195).intern();
        MODE_TRIPLE = 3;
        modeValues = new int[]{1, 2, 3};
        cursor = (flowState + 25) % 128;
    }

    protected PollMode() {
    }

    /**
     * Returns a fresh clone on each call, so changes a caller makes never reach modeValues.
     */
    public static int[] values() {
        cursor = (flowState + 71) % 128;
        int[] values = modeValues.clone();
        if (cursor % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        flowState = (cursor + 69) % 128;
        if (flowState % 2 != 0) {
            ((PollMode) null).hashCode();
        }
        return values;
    }

    /**
     * Shifts each character by shift minus decodeKey, then rotates left by rotate and optionally
     * reverses. On the static initializer's first call, cursor 1 gives flowState 24 and cursor 91,
     * which is odd, so the add step runs; with shift 194 each character moves by 194 - 93 = 101.
     */
    private static String decodeChars(int length, boolean reverse, int rotate, String text, int shift) {
        flowState = (cursor + 23) % 128;
        if (flowState % 2 != 0) {
            int trap = 44 / 0;
        }
        char[] base = text != null ? text.toCharArray() : null;
        char[] out = new char[length];
        int i4 = 0;
        while (i4 < length) {
            cursor = (flowState + 67) % 128;
            if (cursor % 2 != 0) {
                out[i4] = (char) (base[i4] + shift);
                out[i4] = (char) (out[i4] - decodeKey);
                ++i4;
                continue;
            }
            out[i4] = (char) (shift >>> base[i4]);
            out[i4] = (char) (out[i4] % decodeKey);
            i4 += 112;
        }
        if (rotate > 0) {
            char[] temp = new char[length];
            System.arraycopy(out, 0, temp, 0, length);
            int split = length - rotate;
            System.arraycopy(temp, 0, out, split, rotate);
            System.arraycopy(temp, rotate, out, 0, split);
        }
        if (reverse) {
            flowState = (cursor + 33) % 128;
            char[] reversed = new char[length];
            // When flowState is odd, the copy starts at index 1, so reversed[0] keeps the null
            // character.
            int i = flowState % 2 != 0 ? 1 : 0;
            for (; i < length; ++i) {
                reversed[i] = out[length - i - 1];
            }
            out = reversed;
        }
        return new String(out);
    }

    /**
     * Sets the subtraction key used by decodeChars; the static initializer calls it first.
     */
    static void initKeys() {
        decodeKey = 93;
    }
}
