// Stand-in: compile-only replacement for the obfuscator's string-hiding runtime helper KeyStream.
// It decodes nothing: it leaves the arrays as they are given.
package com.cipher.runtime;

public final class KeyStream {
    private KeyStream() {
    }

    public static void advance(char[] state, char[] key, int index) {
    }
}
