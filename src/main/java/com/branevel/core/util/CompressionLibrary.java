/*
 * Compresses and decompresses strings and byte arrays in memory with the deflate (zlib) or gzip
 * streams of java.util.zip. Every public method funnels into one of two generic methods, which
 * build the stream type reflectively and pump bytes through an in-memory buffer. The generic
 * methods rethrow any failure unchanged through sneakyThrow, while the typed wrappers catch
 * Exception and return null instead. The String variants convert text with the charset name
 * returned by unscramble, which rebuilds text from symbolTable.
 */
package com.branevel.core.util;

import com.branevel.core.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public class CompressionLibrary {

    /**
     * Null text yields null; otherwise the text is encoded with the charset named by unscramble
     * and passed to the byte-array overload.
     */
    public static byte[] compress(final String uncompressed, Class<? extends OutputStream> cls) {
        try {
            if (uncompressed == null)
                return null;
            return compress(uncompressed.getBytes(unscramble(new int[]{}, true, "").intern()), cls);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static byte[] compress(final byte[] uncompressed, Class<? extends OutputStream> cls) {
        if (uncompressed == null)
            return null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        java.io.OutputStream gzipOutputStream;
        try {
            // cls must declare a constructor taking a single OutputStream, as DeflaterOutputStream
            // and GZIPOutputStream do; otherwise reflection fails and that exception is rethrown.
            gzipOutputStream = cls.getDeclaredConstructor(OutputStream.class).newInstance(byteArrayOutputStream);
            try {
                gzipOutputStream.write(uncompressed);
                gzipOutputStream.flush();
            } finally {
                // Closing in finally makes the compressor write its final block, and for gzip its
                // trailer, before toByteArray reads the buffer.
                gzipOutputStream.close();
            }
            return byteArrayOutputStream.toByteArray();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Output is zlib-wrapped deflate data that decompress can read; any Exception gives null
     * rather than propagating.
     */
    public static byte[] compress(final String uncompressed) {
        try {
            return compress(uncompressed, DeflaterOutputStream.class);
        } catch (Exception e) {
            unscramble(new int[]{}, true, "").intern();
            return null;
        }
    }

    public static byte[] compress(final byte[] uncompressed) {
        try {
            return compress(uncompressed, DeflaterOutputStream.class);
        } catch (Exception e) {
            unscramble(new int[]{}, true, "").intern();
            return null;
        }
    }

    /**
     * Gzip counterpart of compress; decompressGzip reads its output.
     */
    public static byte[] compressGzip(final String uncompressed) {
        try {
            return compress(uncompressed, GZIPOutputStream.class);
        } catch (Exception e) {
            unscramble(new int[]{}, false, "").intern();
            return null;
        }
    }

    public static byte[] compressGzip(final byte[] uncompressed) {
        try {
            return compress(uncompressed, GZIPOutputStream.class);
        } catch (Exception e) {
            unscramble(new int[]{}, false, "").intern();
            return null;
        }
    }

    public static byte[] decompress(final byte[] compressed, Class<? extends InputStream> cls) {
        if (compressed == null)
            return null;

        java.io.InputStream inputStream;
        java.io.ByteArrayInputStream byteInputStream = new java.io.ByteArrayInputStream(compressed);
        try {
            // cls needs a constructor taking a single InputStream, such as InflaterInputStream or
            // GZIPInputStream.
            inputStream = cls.getDeclaredConstructor(java.io.InputStream.class).newInstance(byteInputStream);
            // The initial capacity is only a starting size; the buffer grows as the inflated data
            // outgrows it.
            java.io.ByteArrayOutputStream byteOutput = new java.io.ByteArrayOutputStream(compressed.length);
            byte[] buff = new byte[4096];
            int bytesReadCount;

            try {
                // Only bytesReadCount bytes are copied from each 4096-byte read, since a read may
                // fill the buffer only partly; -1 marks the end of the stream.
                while ((bytesReadCount = inputStream.read(buff)) != -1) {
                    byteOutput.write(buff, 0, bytesReadCount);
                }
                byteOutput.flush();
            } finally {
                // Closing the decompressor also closes the wrapped ByteArrayInputStream.
                inputStream.close();
            }
            return byteOutput.toByteArray();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A malformed stream raises a ZipException; it is a checked exception thrown without being
     * declared, but catch Exception still catches it, giving null.
     */
    public static String decompress(final byte[] compressed) {
        try {
            return new String(decompress(compressed, InflaterInputStream.class), unscramble(new int[]{}, true, "").intern());
        } catch (Exception e) {
            unscramble(new int[]{}, true, null).intern();
            return null;
        }
    }

    public static byte[] decompressToByteArray(final byte[] compressed) {
        try {
            return decompress(compressed, InflaterInputStream.class);
        } catch (Exception e) {
            unscramble(new int[]{}, true, "").intern();
            return null;
        }
    }

    /**
     * GZIPInputStream reads the gzip header in its constructor, so input without that header fails
     * there and ends in null.
     */
    public static String decompressGzip(final byte[] compressed) {
        try {
            return new String(decompress(compressed, GZIPInputStream.class), unscramble(new int[]{}, true, "").intern());
        } catch (Exception e) {
            unscramble(new int[]{}, false, "").intern();
            return null;
        }
    }

    public static byte[] decompressGzipToByteArray(final byte[] compressed) {
        try {
            return decompress(compressed, GZIPInputStream.class);
        } catch (Exception e) {
            unscramble(new int[]{}, true, "").intern();
            return null;
        }
    }

    // Decodes a string stored in the symbol table.
    private static java.lang.String unscramble(int[] params, boolean reverse, String flags) {
        try {
            byte[] flagBytes = flags != null ? flags.getBytes("") : null;

            // params needs at least four entries, and offset plus length must lie within
            // symbolTable, or the copy below throws.
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];

            char[] table = symbolTable;
            char[] chars = new char[length];


            System.arraycopy(table, offset, chars, 0, length);

            if (flagBytes != null) {

                char[] decoded = new char[length];
                char previous = 0;
                for (int index = 0; index < length; index++) {
                    // flagBytes needs at least length entries. Each char is twice the stored char,
                    // plus one when its flag is 1, minus the previous result; stored 3 with flag 1
                    // after 0 gives 7, then stored 5 with flag 0 gives 10 minus 7, which is 3.
                    if (flagBytes[index] == 1) {
                        decoded[index] = (char) ((chars[index] << 1) + 1 - previous);
                    } else {
                        decoded[index] = (char) ((chars[index] << 1) - previous);
                    }
                    previous = decoded[index];
                }

                chars = decoded;
            }

            if (rotation > 0) {

                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);

                int split = length - rotation;
                // Rotates left by rotation places: with length 5 and rotation 2, split is 3, so
                // abcde becomes cdeab.
                System.arraycopy(copy, 0, chars, split, rotation);
                System.arraycopy(copy, rotation, chars, 0, split);
            }

            // Reversal is applied after rotation, so swapping these steps would change the result.
            if (reverse) {
                char[] reversed = new char[length];
                for (int index = 0; index < length; index++) {
                    reversed[index] = chars[length - index - 1];
                }
                chars = reversed;
            }

            // The shift is subtracted from every char, and only when it is positive.
            if (shift > 0) {
                for (int index = 0; index < length; index++) {
                    chars[index] -= params[2];
                }
            }

            return new java.lang.String(chars);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * Called from the static initializer, so symbolTable is set before any method of the class
     * runs.
     */
    static void initStatics() {
        symbolTable = new char[]{};
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because the cast to T is unchecked, checked throwables escape undeclared; the
        // RuntimeException return type lets callers write throw sneakyThrow(e) even though this
        // method never returns.
        throw (T) thrown;
    }

    private static char[] symbolTable;

    static {
        initStatics();

        new Logger();
    }

}
