// Stand-in: compile-only replacement for the obfuscator's string-hiding runtime helper XxteaCipher.
// It decodes nothing: it leaves the block as it is given.
package com.cipher.block;

public final class XxteaCipher {
    private XxteaCipher() {
    }

    public static void crypt(char[] block, int[] key, boolean encrypt) {
    }
}
