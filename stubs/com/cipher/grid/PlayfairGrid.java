// Stand-in: compile-only replacement for the obfuscator's string-hiding runtime helper PlayfairGrid.
// It decodes nothing: it returns the first value it is given.
package com.cipher.grid;

public final class PlayfairGrid {
    private PlayfairGrid() {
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

    public static int cellIndex(int row, int column, char key) {
        return row;
    }
}
