// Stand-in: compile-only replacement for the obfuscator's string-hiding runtime helper CharCipher.
// It decodes nothing: it returns the data it is given.
package com.cipher.text;

public final class CharCipher {
    private CharCipher() {
    }

    public static char[] decode(long key, char[] data) {
        return data;
    }
}
