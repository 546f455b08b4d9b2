// Stand-in: compile-only replacement for the obfuscator's string-hiding runtime helper PairCipher.
// It decodes nothing: it leaves the pair as it is given.
package com.strings.cipher;

public final class PairCipher {
    private PairCipher() {
    }

    public static void decipher(char[] pair, char a, char b, char c, char d) {
    }
}
