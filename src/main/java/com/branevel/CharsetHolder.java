/*
 * Defines two ThreadLocal subclasses: one holds a per-thread CharsetDecoder and the other a
 * per-thread Charset. Each builds its charset name from a seeded character transform the first
 * time a thread asks for its value. The static initializer constructs one instance of each. Each
 * nested class keeps its own static cursor and flowState counters, which its methods rewrite as
 * they run.
 */
package com.branevel;

import com.cipher.support.SeedCipher;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * Creates thread-local charset and decoder holders.
 */
class CharsetHolder {

    static {
        new DecoderLocal();
        new CharsetLocal();
    }

    /**
     * initialValue runs once per thread on that thread's first get, so each thread gets its own
     * decoder; CharsetDecoder instances are not meant to be shared across threads.
     */
    private static final class DecoderLocal
            extends ThreadLocal<CharsetDecoder> {
        private static final long seed = -780345030437557033L;
        private static int cursor = 1;
        private static int flowState;

        @Override
        protected final CharsetDecoder initialValue() {
            // flowState is never assigned in this class and stays 0, so cursor becomes 81 here and
            // 121 below; 121 is odd, so the check after it is false.
            cursor = (flowState + 81) % 128;
            CharsetDecoder decoder = Charset.forName(charsetName("").intern()).newDecoder();
            cursor = (flowState + 121) % 128;
            if (cursor % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            return decoder;
        }

        /**
         * Feeds the text's characters, or null, with the seed to SeedCipher.apply, then rewrites
         * every character from index 4 on. The first four characters are used only as mixing input
         * and are cut from the result.
         */
        private static String charsetName(String text) {
            char[] val = null;
            if (text != null) {
                cursor = (flowState + 33) % 128;
                val = text.toCharArray();
            }
            char[] bytes = SeedCipher.apply(seed, val);
            int i = 4;
            while (i < bytes.length) {
                cursor = (flowState + 85) % 128;
                // With flowState fixed at 0, cursor is 85 here, which is odd, so every pass takes
                // the XOR step below and advances by one.
                if (cursor % 2 == 0) {
                    bytes[i] = (char) ((bytes[i] | bytes[i / 2]) % ((i >>> 4) & seed));
                    i += 28;
                    continue;
                }
                // Mixes in one of the first four characters, cycling by i % 4, plus (i - 4) times
                // the seed truncated to a char; at i = 4 that product is 0, so only bytes[0] is
                // mixed in.
                bytes[i] = (char) (bytes[i] ^ bytes[i % 4] ^ (i - 4) * seed);
                i++;
            }
            // Needs at least four characters; with fewer, the negative count makes the String
            // constructor throw.
            return new String(bytes, 4, bytes.length - 4);
        }


    }

    /**
     * Same per-thread pattern as DecoderLocal, but it yields the Charset itself from a
     * five-character name built with rotation 3, reversal and offset 238.
     */
    private static final class CharsetLocal
            extends ThreadLocal<Charset> {
        private static final int shift = 170;
        private static int cursor = 1;
        private static int flowState;

        @Override
        protected final Charset initialValue() {
            flowState = (cursor + 103) % 128;
            Charset charset = Charset.forName(charsetName(5, true, 3, "", 238).intern());
            cursor = (flowState + 45) % 128;
            return charset;
        }

        private static String charsetName(int length, boolean reverse, int rotate, String text, int offset) {
            char[] chars = text != null ? text.toCharArray() : null;
            char[] out = new char[length];
            int i = 0;
            while (i < length) {
                // On the first call cursor is 1, so flowState is 98, which is even; each character
                // then gets 238 - 170 = 68 added.
                flowState = (cursor + 97) % 128;
                if (flowState % 2 == 0) {
                    out[i] = (char) (chars[i] + offset);
                    out[i] = (char) (out[i] - shift);
                    i++;
                } else {
                    out[i] = (char) (offset % chars[i]);
                    out[i] = (char) (out[i] >> shift);
                    i += 100;
                }
                flowState = (cursor + 5) % 128;
            }
            // Rotates left by rotate places: with length 5 and rotate 3, split is 2 and "abcde"
            // becomes "deabc"; rotate above length makes split negative and arraycopy throws.
            if (rotate > 0) {
                cursor = (flowState + 15) % 128;
                char[] temp = new char[length];
                System.arraycopy(out, 0, temp, 0, length);
                int split = length - rotate;
                System.arraycopy(temp, 0, out, split, rotate);
                System.arraycopy(temp, rotate, out, 0, split);
                flowState = (cursor + 87) % 128;
            }
            // Continuing the example, reversing "deabc" gives "cbaed".
            if (reverse) {
                char[] reversed = new char[length];
                for (int j = 0; j < length; j++) {
                    cursor = (flowState + 119) % 128;
                    reversed[j] = out[length - j - 1];
                }
                out = reversed;
            }
            return new String(out);
        }
    }
}
