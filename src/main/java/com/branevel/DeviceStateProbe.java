/*
 * Gathers five device-state flags (debuggable build, attached debugger, debug-key signing,
 * emulator, root) into a FlagSnapshot that PersistedValue stores. fetchData builds a fresh
 * snapshot from the detector calls, merge combines it with the stored one, and getDirectory and
 * getFileName supply the storage location from decodeString output. Every method steps the shared
 * static counters cursorNext and cursorPrev.
 */
package com.branevel;

import com.branevel.guardsquare.dexguard.runtime.detection.DebugDetector;
import com.branevel.guardsquare.dexguard.runtime.detection.EmulatorDetector;
import com.branevel.guardsquare.dexguard.runtime.detection.RootDetector;

final class DeviceStateProbe extends PersistedValue {
    private static boolean useLengthPath = true;
    private static boolean useByteMode = true;
    /**
     * Shared counters kept in 0..127 by the % 128 after each step; the parity of a stepped value
     * picks between branches in several methods.
     */
    private static int cursorNext = 1;
    private static int cursorPrev = 0;
    private static char[] decodeTable = {};
    private static int decodeOffset = 119;
    private final String encodedLabel = decodeString((int[]) null, 127, (String) null, "\u0081\u0081\u0081\u0081").intern();

    /**
     * Only flagE, the debugger-connected flag, carries over: once a stored snapshot had it set,
     * the result keeps it, while every other flag comes from current alone. For example, stored
     * flagE true and current flagE false gives current with flagE true. A null stored value
     * returns current unchanged, and current is modified in place.
     */
    @Override
    final Object merge(Object stored, Object current) {
        int i = cursorPrev + 71;
        cursorNext = i % 128;
        FlagSnapshot storedFlags = (FlagSnapshot) stored;
        FlagSnapshot currentFlags = (FlagSnapshot) current;
        if (storedFlags != null) {
            int i2 = cursorNext + 29;
            cursorPrev = i2 % 128;
            currentFlags.flagE |= storedFlags.flagE;
            int i3 = cursorNext + 71;
            cursorPrev = i3 % 128;
        }
        return currentFlags;
    }

    /**
     * Joins the storage root from DeviceInfoFactory with three decoded segments in this order;
     * reordering them changes where the snapshot is read and written.
     */
    @Override
    protected final String getDirectory() {
        StringBuilder sb = new StringBuilder();
        sb.append(DeviceInfoFactory.getStorageRoot(getContext()));
        sb.append(decodeString((int[]) null, 127, (String) null, "").intern());
        sb.append(decodeString((int[]) null, 127, (String) null, "\u0081\u0081\u0081\u0081").intern());
        sb.append(decodeString((int[]) null, 127, (String) null, "").intern());
        String directory = sb.toString();
        int i = cursorNext + 3;
        cursorPrev = i % 128;
        return directory;
    }

    @Override
    protected final String getFileName() {
        int i = cursorPrev + 111;
        cursorNext = i % 128;
        return decodeString((int[]) null, 127, (String) null, "").intern();
    }

    @Override
    final Object fetchData() {
        FlagSnapshot flagSnapshot = new FlagSnapshot();
        // Every detector call gets the same token, and a result equal to it leaves the flag false
        // while any other value sets it true.
        if (DebugDetector.isDebuggable(getContext(), 124459887) != 124459887) {
            flagSnapshot.flagF = true;
        } else {
            int i = cursorNext + 73;
            cursorPrev = i % 128;
            flagSnapshot.flagF = false;
        }
        flagSnapshot.flagE = DebugDetector.isDebuggerConnected(124459887) != 124459887;
        flagSnapshot.flagH = DebugDetector.isSignedWithDebugKey(getContext(), 124459887) != 124459887;
        if (!(EmulatorDetector.isRunningInEmulator(getContext(), 124459887) != 124459887)) {
            int i = cursorPrev + 111;
            cursorNext = i % 128;
            flagSnapshot.flagD = false;
        } else {
            int i3 = cursorNext + 23;
            cursorPrev = i3 % 128;
            flagSnapshot.flagD = true;
        }
        flagSnapshot.flagK = RootDetector.isDeviceRooted(124459887) != 124459887;
        return flagSnapshot;
    }

    /**
     * Rethrows any Throwable without a throws clause: the cast to T is erased, so nothing is
     * checked at runtime, and the RuntimeException return type lets callers write throw
     * sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }

    // Decodes an obfuscated literal from bytes, an int array or chars, read back to front through the table
    private static String decodeString(int[] codes, int shift, String chars, String bytes) {
        try {
            Object byteData = bytes;
            Object charData = chars;
            int i3 = cursorPrev + 19;
            cursorNext = i3 % 128;
            int index = 0;
            if (i3 % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            if (bytes != null) {
                byteData = bytes.getBytes("");
            }
            byte[] bArr = (byte[]) byteData;
            if (chars != null) {
                int i4 = cursorNext + 39;
                cursorPrev = i4 % 128;
                charData = chars.toCharArray();
            }
            char[] cArr = (char[]) charData;
            char[] table = decodeTable;
            int offset = decodeOffset;
            // Byte mode reverses the input: out[index] comes from bArr[length - 1 - index], with
            // shift added before the table lookup and offset subtracted after. With four bytes,
            // out[0] uses bArr[3] and out[3] uses bArr[0].
            if (useByteMode) {
                int i4 = cursorPrev + 47;
                cursorNext = i4 % 128;
                int length = bArr.length;
                char[] out = new char[length];
                if (i4 % 2 == 0) {
                    index = 1;
                }
                for (; index < length; index++) {
                    out[index] = (char) (table[bArr[length - 1 - index] + shift] - offset);
                }
                return new String(out);
            }
            // The int and char paths read back to front the same way but subtract shift before the
            // lookup.
            if (!useLengthPath) {
                int length = codes.length;
                char[] out = new char[length];
                for (; index < length; index++) {
                    out[index] = (char) (table[codes[length - 1 - index] - shift] - offset);
                }
                return new String(out);
            }
            int length = cArr.length;
            char[] out = new char[length];
            for (; index < length; index++) {
                out[index] = (char) (table[cArr[length - 1 - index] - shift] - offset);
            }
            return new String(out);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
}
