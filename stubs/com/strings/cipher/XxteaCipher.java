// Stand-in: compile-only replacement for the obfuscator's string-hiding runtime helper XxteaCipher.
// It decodes nothing: it leaves the block as it is given.
package com.strings.cipher;

public final class XxteaCipher {
    private XxteaCipher() {
    }

    public static void transform(char[] block, int[] key, boolean encrypt) {
    }

    public static void crypt(char[] block, int[] key, boolean encrypt) {
    }
}
