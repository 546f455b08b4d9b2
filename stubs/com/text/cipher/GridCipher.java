// Stand-in: compile-only replacement for the obfuscator's string-hiding runtime helper GridCipher.
// It decodes nothing: it returns the first value it is given.
package com.text.cipher;

public final class GridCipher {
    private GridCipher() {
    }

    public static int rowOf(char value, char key) {
        return value;
    }

    public static int columnOf(char value, char key) {
        return value;
    }

    public static int shift(int value, char key) {
        return value;
    }

    public static int cellAt(int row, int column, char key) {
        return row;
    }
}
