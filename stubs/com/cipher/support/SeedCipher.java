// Stand-in: compile-only replacement for the obfuscator's string-hiding runtime helper SeedCipher.
// It decodes nothing: it returns the data it is given.
package com.cipher.support;

public final class SeedCipher {
    private SeedCipher() {
    }

    public static char[] apply(long key, char[] data) {
        return data;
    }
}
