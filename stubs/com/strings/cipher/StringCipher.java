// Stand-in: compile-only replacement for the obfuscator's string-hiding runtime helper StringCipher.
// It decodes nothing: it returns the data it is given.
package com.strings.cipher;

public final class StringCipher {
    private StringCipher() {
    }

    public static char[] decode(long key, char[] data) {
        return data;
    }
}
