// Stand-in: compile-only replacement for the obfuscator's string-hiding runtime helper KeyMixer.
// It decodes nothing: it leaves the arrays as they are given.
package com.cipher.core;

public final class KeyMixer {
    private KeyMixer() {
    }

    public static void mix(char[] state, char[] key, int index) {
    }
}
