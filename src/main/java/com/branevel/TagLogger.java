/*
 * Logger subclass bound to a tag. When logging is enabled and the level passes, d runs the message
 * through URLDecoder with a charset whose name decodeString builds, and decodeString also produces
 * the strings on each failure path.
 */
package com.branevel;

import com.branevel.core.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

final class TagLogger extends Logger {
    private static byte[] byteTable = {};
    private static int charBase = 2123882662;
    private static int cursorNext = 1;
    private static int cursorPrev = 0;
    private static int indexBase = -928645241;
    private static int offsetBase = 97;
    /**
     * byteTable takes priority in decodeString; shortTable is read only when byteTable is null.
     */
    private static short[] shortTable;

    TagLogger(String str) {
        setTag(str);
    }

    @Override
    public final void d(String str, Object... objArr) {
        int i = cursorPrev + 29;
        cursorNext = i % 128;
        if (this.mIsEnabled) {
            int i3 = cursorPrev + 71;
            cursorNext = i3 % 128;
            // The level limit, 2 or 4, depends on the parity of the stepped counter.
            if (i3 % 2 == 0 ? this.mCurrentLevel <= 2 : this.mCurrentLevel <= 4) {
                try {
                    // IllegalArgumentException covers malformed % escapes in str and also a
                    // charset name that Charset.forName rejects, since UnsupportedCharsetException
                    // and IllegalCharsetNameException extend it.
                    URLDecoder.decode(str,
                            Charset.forName(decodeString(-92, -2123882577, (short) -90, (byte) 80, 928645241).intern()).name());
                    return;
                } catch (UnsupportedEncodingException unused) {
                    decodeString(-48, -2123882554, (short) -50, (byte) -18, 928645245).intern();
                    return;
                } catch (IllegalArgumentException unused) {
                    decodeString(-52, -2123882554, (short) 28, (byte) 125, 928645293).intern();
                    return;
                }
            }
        }
        int i4 = cursorPrev + 17;
        cursorNext = i4 % 128;
        if (i4 % 2 == 0) {
            ((TagLogger) null).superHashCode();
        }
    }

    // Decodes an obfuscated literal; each next char is derived from the previous one and the table
    private static String decodeString(int lengthOffset, int charOffset, short delta, byte mask, int tableIndex) {
        StringBuilder sb = new StringBuilder();
        // A sum of -1 means the length is instead read from the table at indexBase + tableIndex.
        int length = lengthOffset + offsetBase;
        boolean fromTable = length == -1;
        if (fromTable) {
            int i7 = cursorPrev + 55;
            cursorNext = i7 % 128;
            if (i7 % 2 == 0) {
                int trap = 56 / 0;
            }
            if (byteTable == null) {
                length = (short) (shortTable[indexBase + tableIndex] + offsetBase);
            } else {
                length = (byte) (byteTable[indexBase + tableIndex] + offsetBase);
                int i8 = cursorNext + 95;
                cursorPrev = i8 % 128;
            }
        }
        if (length > 0) {
            // The walk starts at the end of the run and moves down; when the length came from the
            // table, the run sits one past that length entry. For a length of 3 not taken from the
            // table, the steps read tableIndex + indexBase + 1, then tableIndex + indexBase.
            int index = tableIndex + length - 2 + indexBase + (fromTable ? 1 : 0);
            char c = (char) (charOffset + charBase);
            sb.append(c);
            int i9 = cursorNext + 35;
            cursorPrev = i9 % 128;
            for (int i11 = 1; i11 < length; i11++) {
                int i12 = cursorPrev + 45;
                cursorNext = i12 % 128;
                if (i12 % 2 == 0) {
                    int trapLength = ((Object[]) null).length;
                }
                short step;
                if (byteTable == null) {
                    step = (short) (shortTable[index] + delta);
                } else {
                    step = (byte) (byteTable[index] + delta);
                }
                index--;
                // Each step is narrowed to byte or short before the XOR with mask, and the char
                // addition wraps at 16 bits.
                c += step ^ mask;
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the superclass hashCode, bypassing any override in this class.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
