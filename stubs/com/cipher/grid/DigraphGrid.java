// Stand-in: compile-only replacement for the obfuscator's string-hiding runtime helper DigraphGrid.
// It decodes nothing: it returns the first value it is given.
package com.cipher.grid;

public final class DigraphGrid {
    private DigraphGrid() {
    }

    public static int rowOf(char value, char key) {
        return value;
    }

    public static int columnOf(char value, char key) {
        return value;
    }

    public static int next(int value, char key) {
        return value;
    }

    public static int indexAt(int row, int column, char key) {
        return row;
    }
}
