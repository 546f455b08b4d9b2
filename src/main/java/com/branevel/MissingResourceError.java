/*
 * Defines a throwable whose message is built and interned by a private routine that shifts each
 * char of a key string, rotates the result and can then reverse it.
 */
package com.branevel;

/**
 * Extends Throwable directly, so it is a checked throwable that sits outside both Exception and
 * Error.
 */
final class MissingResourceError extends Throwable {
    MissingResourceError() {
        super(decryptString(25, false, 10, "", 123).intern());
    }

    // Decodes an obfuscated string: shifts each char, rotates, then optionally reverses.
    private static String decryptString(int keyValueSeed, boolean isNeedInversion, int rotateSeed, String keyRef, int delta) {
        char[] keyChars = keyRef == null ? null : keyRef.toCharArray();
        char[] resultChars = new char[keyValueSeed];
        int j = 0;
        while (j < keyValueSeed) {
            // Each output char is the key char plus delta minus 22, wrapping modulo 65536: key 'a'
            // (97) with delta 10 gives 85, 'U'. The key must hold at least keyValueSeed chars.
            resultChars[j] = (char) (keyChars[j] + delta);
            resultChars[j] = (char) (resultChars[j] - 22);
            j++;
        }
        if (rotateSeed > 0) {
            char[] swap = new char[keyValueSeed];
            System.arraycopy(resultChars, 0, swap, 0, keyValueSeed);
            // This is a left rotation, and rotateSeed may be at most keyValueSeed: "abcde" with 2
            // gives "cdeab".
            int blockSize = keyValueSeed - rotateSeed;
            System.arraycopy(swap, 0, resultChars, blockSize, rotateSeed);
            System.arraycopy(swap, rotateSeed, resultChars, 0, blockSize);
        }
        if (isNeedInversion) {
            char[] array = new char[keyValueSeed];
            for (int index = 0; index < keyValueSeed; index++) {
                array[index] = resultChars[(keyValueSeed - index) - 1];
            }
            resultChars = array;
        }
        return new String(resultChars);
    }
}
