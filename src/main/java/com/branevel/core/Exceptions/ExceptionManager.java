/*
 * Records and forwards exceptions, all through static, class-synchronized methods. handleException
 * and the two-argument handleCaughtException both lead to the three-argument
 * handleCaughtException. It builds a type string from the exception's cause chain and finds the
 * calling class's short name from the stack. It saves both with the section id and optional extra
 * through TelemetryUtils, then hands the exception to CaughtExceptionManager. Format strings and
 * separators come from decodeDigraphs, which uses cipherTable and cipherKey; these are set once in
 * the static initializer.
 */
package com.branevel.core.Exceptions;

import com.cipher.grid.DigraphGrid;
import com.branevel.core.util.TelemetryUtils;

public class ExceptionManager {
    /**
     * decodeDigraphs reads its output characters from this table at indexes computed by
     * DigraphGrid.
     */
    private static char[] cipherTable;

    /**
     * Passed to every DigraphGrid call, so grid positions line up with the table filled in
     * alongside it.
     */
    private static char cipherKey;

    // Counters whose parity decides which branch each method takes
    private static int opaqueState = 1;
    private static int flowCounter = 0;
    static {
        // Runs before any static method can use the tables, so decodeDigraphs never sees them
        // unset.
        initCipherTables();

        flowCounter = (opaqueState + 23) % 128;
        if ((opaqueState + 23) % 2 != 0) {
            try {
                int i = ((ExceptionManager) null).hashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    /**
     * Uses section -1 when no section applies. The monitor is the class object and is reentrant,
     * so the nested synchronized calls do not block.
     */
    public static synchronized void handleException(Throwable e) {
        flowCounter = (opaqueState + 13) % 128;
        if ((opaqueState + 13) % 2 == 0) {
            handleCaughtException(e, -1);
        } else {
            handleCaughtException(e, -1);
            try {
                int hashCode = ((Object) null).hashCode();
            } catch (Throwable t) {
                throw t;
            }
        }
        opaqueState = (flowCounter + 67) % 128;
        int i = (flowCounter + 67) % 2;
    }

    /**
     * Returns null for a null exception. Otherwise the result starts from the outermost simple
     * name, and each cause further down is folded in. For example, an IOException caused by
     * EOFException gives format(fmt, "EOFException", "IOException").
     */
    public static String buildExceptionType(Throwable e) {
        String type = null;
        if (e != null) {
            type = e.getClass().getSimpleName();
            // Follows getCause until it is null, so a cause chain of length n makes n format
            // calls.
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                flowCounter = (opaqueState + 47) % 128;
                int i = (opaqueState + 47) % 2;
                // The cause name goes first and the accumulated string second, so the deepest
                // cause is formatted last.
                type = String.format(decodeDigraphs("", (byte) 29, 5).intern(), cause.getClass().getSimpleName(), type);
                flowCounter = (opaqueState + 35) % 128;
                int i2 = (opaqueState + 35) % 2;
            }
        }
        decodeDigraphs("", (byte) 96, 16).intern();
        decodeDigraphs("", (byte) 110, 22).intern();
        if ((type != null ? 'K' : 'N') != 'N') {
            flowCounter = (opaqueState + 73) % 128;
            if ((opaqueState + 73) % 2 != 0) {
                try {
                    int hashCode = ((Object) null).hashCode();
                } catch (Throwable t) {
                    throw t;
                }
            }
        } else {
            flowCounter = (opaqueState + 37) % 128;
            int i3 = (opaqueState + 37) % 2;
        }
        return type;
    }

    /**
     * Delegates with a null extra, which selects the telemetry overload without extra.
     */
    public static synchronized void handleCaughtException(Throwable e, int sectionId) {
        flowCounter = (opaqueState + 43) % 128;
        if ((opaqueState + 43) % 2 == 0) {
            handleCaughtException(e, sectionId, null);
        } else {
            handleCaughtException(e, sectionId, null);
            int i2 = 11 / 0;
        }
    }

    public static synchronized void handleCaughtException(Throwable e, int sectionId, String extra) {
        opaqueState = (flowCounter + 89) % 128;
        int parity = (flowCounter + 89) % 2;
        // Any failure in building the type or saving the event is caught here, so the handoff to
        // CaughtExceptionManager below still runs.
        try {
            String exceptionType = buildExceptionType(e);
            // A non-null extra, even an empty one, is passed to the four-argument save.
            if ((extra != null ? 'Q' : '\b') != 'Q') {
                TelemetryUtils.saveExceptionInfoEvent(sectionId, getCallerSimpleName(), exceptionType);
            } else {
                TelemetryUtils.saveExceptionInfoEvent(sectionId, getCallerSimpleName(), exceptionType, extra);
            }
        } catch (Throwable t) {
            decodeDigraphs("", (byte) 96, 16).intern();
            t.getMessage();
        }
        // Outside the try, so the exception is forwarded whether or not telemetry succeeded.
        CaughtExceptionManager.handleException(e);
        decodeDigraphs("", (byte) 96, 16).intern();
        e.getMessage();
        flowCounter = (opaqueState + 47) % 128;
        int i2 = (opaqueState + 47) % 2;
    }

    private static synchronized String getCallerSimpleName() {
        opaqueState = (flowCounter + 125) % 128;
        String callerName;
        boolean seenManager;
        if ((flowCounter + 125) % 2 == 0) {
            // This decoded default is returned when no frame qualifies or the stack walk throws.
            callerName = decodeDigraphs("", (byte) 21, 4).intern();
            seenManager = true;
        } else {
            callerName = decodeDigraphs("", (byte) 65, 7).intern();
            seenManager = false;
        }
        try {
            // The caller is the first frame that follows a frame of this class
            for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
                opaqueState = (flowCounter + 99) % 128;
                if ((flowCounter + 99) % 2 == 0) {
                    boolean contains = stackTraceElement.getClassName().contains(ExceptionManager.class.getSimpleName());
                    Object[] objArr = null;
                    int length = objArr.length;
                    if (contains) {
                        seenManager = true;
                        continue;
                    }
                } else if (stackTraceElement.getClassName().contains(ExceptionManager.class.getSimpleName())) {
                    seenManager = true;
                    continue;
                }
                // Frames before the first manager frame are skipped, such as the
                // Thread.getStackTrace frame at the top.
                if (!seenManager) {
                    continue;
                }
                flowCounter = (opaqueState + 1) % 128;
                if ((opaqueState + 1) % 2 != 0) {
                    callerName = stackTraceElement.getClassName();
                    String[] split = callerName.split(decodeDigraphs("", (byte) 12, 4).intern());
                    return split[split.length >>> 0];
                }
                // The first non-manager frame after a manager frame is the caller. Its fully
                // qualified name is split on a decoded separator, and the last piece is returned.
                callerName = stackTraceElement.getClassName();
                String[] split = callerName.split(decodeDigraphs("", (byte) 28, 2).intern());
                return split[split.length - 1];
            }
        } catch (Throwable e) {
            decodeDigraphs("", (byte) 96, 16).intern();
            e.getMessage();
        }
        return callerName;
    }

    // Reverses a digraph substitution over cipherTable; identical pairs are only shifted by b
    private static String decodeDigraphs(String str, byte b, int i) {
        // Output length is i, whatever the input length.
        char[] chars = null;
        if (str != null) {
            opaqueState = (flowCounter + 39) % 128;
            int parity = (flowCounter + 39) % 2;
            chars = str.toCharArray();
        }
        char[] table = cipherTable;
        char key = cipherKey;
        char[] result = new char[i];
        // For odd lengths, the last character is only shifted down by b and i is reduced, so the
        // pair loop covers an even prefix. For example, with i=5, index 4 is shifted and pairs
        // (0,1) and (2,3) are decoded.
        if (i % 2 != 0) {
            flowCounter = (opaqueState + 21) % 128;
            int oddParity = (opaqueState + 21) % 2;
            i--;
            result[i] = (char) (chars[i] - b);
        }
        if (i > 1) {
            for (int index = 0; index < i; index += 2) {
                flowCounter = (opaqueState + 81) % 128;
                char first;
                char second;
                if ((opaqueState + 81) % 2 != 0) {
                    first = chars[index];
                    second = chars[index << 1];
                } else {
                    first = chars[index];
                    second = chars[index + 1];
                }
                // Equal characters have no distinct grid pair, so each is just shifted by b.
                if (first == second) {
                    result[index] = (char) (first - b);
                    result[index + 1] = (char) (second - b);
                    continue;
                }
                int firstRow = DigraphGrid.rowOf(first, key);
                int firstColumn = DigraphGrid.columnOf(first, key);
                int secondRow = DigraphGrid.rowOf(second, key);
                int secondColumn = DigraphGrid.columnOf(second, key);
                // Same column: each row is moved by DigraphGrid.next and the column is kept.
                if ((firstColumn == secondColumn ? 'W' : 2) != 2) {
                    int shiftedFirstRow = DigraphGrid.next(firstRow, key);
                    int shiftedSecondRow = DigraphGrid.next(secondRow, key);
                    int firstIndex = DigraphGrid.indexAt(shiftedFirstRow, firstColumn, key);
                    int secondIndex = DigraphGrid.indexAt(shiftedSecondRow, secondColumn, key);
                    result[index] = table[firstIndex];
                    result[index + 1] = table[secondIndex];
                    opaqueState = (flowCounter + 23) % 128;
                    int sameColumnParity = (flowCounter + 23) % 2;
                } else if ((firstRow == secondRow ? 'b' : 'B') != 'B') {
                    // Same row: each column is moved and the row is kept.
                    int shiftedFirstColumn = DigraphGrid.next(firstColumn, key);
                    int shiftedSecondColumn = DigraphGrid.next(secondColumn, key);
                    int firstIndex = DigraphGrid.indexAt(firstRow, shiftedFirstColumn, key);
                    int secondIndex = DigraphGrid.indexAt(secondRow, shiftedSecondColumn, key);
                    result[index] = table[firstIndex];
                    result[index + 1] = table[secondIndex];
                } else {
                    // Different row and column: each character takes the other's column, which
                    // swaps the corners of their rectangle.
                    int firstIndex = DigraphGrid.indexAt(firstRow, secondColumn, key);
                    int secondIndex = DigraphGrid.indexAt(secondRow, firstColumn, key);
                    result[index] = table[firstIndex];
                    result[index + 1] = table[secondIndex];
                }
            }
        }
        return new String(result);
    }

    /**
     * The static initializer calls this before anything else reads the table or key.
     */
    static void initCipherTables() {
        cipherTable = new char[]{};
        cipherKey = 6;
    }
}
