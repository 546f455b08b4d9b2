// Stand-in: compile-only replacement for the obfuscator's string-hiding runtime helper LongKeyDecoder.
// It decodes nothing: it returns the data it is given.
package com.cipher.runtime;

public final class LongKeyDecoder {
    private LongKeyDecoder() {
    }

    public static char[] decode(long key, char[] data) {
        return data;
    }
}
