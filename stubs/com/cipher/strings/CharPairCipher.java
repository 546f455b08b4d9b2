// Stand-in: compile-only replacement for the obfuscator's string-hiding runtime helper CharPairCipher.
// It decodes nothing: it leaves the pair as it is given.
package com.cipher.strings;

public final class CharPairCipher {
    private CharPairCipher() {
    }

    public static void decodePair(char[] pair, char a, char b, char c, char d) {
    }
}
