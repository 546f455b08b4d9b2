/*
 * Derives a 128-bit SecretKey from a freshly generated random pattern and the timestamp. The
 * pattern is a short program: each letter appends a device or app value taken from ErrorReporter,
 * and each digit replaces the text built so far with its SHA-1, MD5 or SHA-256 hex digest. The
 * result is the passphrase, and the MD5 of the timestamp is the salt. The pattern, timestamp and
 * iteration count used are written into the payload. The static iterationCount is shared across
 * calls and moves up or down after each derivation depending on how long it took.
 */
package com.branevel;

import com.strings.cipher.StringCipher;
import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;
import com.branevel.core.security.SecureUtility;
import com.branevel.core.util.Utility;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class KeyDeriver {
    private static int cursor = 1;
    private static int stateMarker;
    private static long xorKey;
    private final ILogger logger = new Logger();

    /**
     * Starts at 253 and, after each call to generateKey, is kept within 100 to 500.
     */
    private static int iterationCount;

    /**
     * 80 ms in nanoseconds; derivations slower than this lower the iteration count.
     */
    private static final long slowThresholdNanos;

    static SecretKey generateKey(EncryptedPayload payload) {
        payload.timestamp = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        SecureRandom rnd = new SecureRandom();
        // random pattern of letters (value sources) and digits (hash steps)
        for (long i = 0; i < 9L; i = i + 1) {
            final boolean b = rnd.nextBoolean();
            if (b) {
                int next = stateMarker + 49;
                cursor = next % 128;
                sb.append((char) (next % 2 != 0 ? rnd.nextInt(10) + 97 : rnd.nextInt(15) * 12));
            } else {
                sb.append((char)(rnd.nextInt(3) + 48));
            }
        }
        // The fixed trailing '2' makes the last passphrase step a SHA-256, so the passphrase is
        // always a digest, never raw appended values. The pattern is ten characters long.
        sb.append('2');
        payload.name = sb.toString();

        try {
            String passB16 = buildPassphrase(payload.name);
            decodeString("").intern();
            decodeString("").intern();
            decodeString("").intern();
            // The salt is the hex MD5 of the decimal timestamp string, encoded with the platform
            // default charset.
            final String md5 = SecureUtility.md5(String.valueOf(payload.timestamp));
            decodeString("").intern();
            char[] passChars = passB16.toCharArray();
            byte[] saltBytes = md5.getBytes();

            SecretKeyFactory skf = SecretKeyFactory.getInstance(decodeString("").intern());
            long startTime = System.nanoTime();
            // The count used for this key is stored before the adaptation below changes the shared
            // field.
            payload.code = iterationCount;
            SecretKey tmp = skf.generateSecret(new PBEKeySpec(passChars, saltBytes, payload.code, 128));
            long elapsed = System.nanoTime() - startTime;
            // adapt the iteration count to the time the derivation took
            if (elapsed > slowThresholdNanos) {
                stateMarker = (cursor + 5) % 128;
                // Shrinks or grows by one ninth with integer division. For example, 253 becomes
                // 225 when slow and 281 when fast.
                iterationCount = iterationCount - (iterationCount / 9);
            } else {
                iterationCount = iterationCount + (iterationCount / 9);
            }
            // Clamp to 100..500; for example, a fast run from 460 gives 511, which is cut to 500.
            iterationCount = Math.max(iterationCount, 100);
            iterationCount = Math.min(iterationCount, 500);
            return tmp;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            CaughtExceptionManager.handleException(e);
        }
        return null;
    }

    /**
     * Walks the pattern left to right with tmp as an accumulator. A pattern "a0" yields sha1 of
     * the first install-id segment, while a leading digit hashes the empty string.
     */
    private static String buildPassphrase(String pattern) {
        final char[] patternChars = pattern.toCharArray();
        final int length = patternChars.length;
        String tmp = "";
        stateMarker = (cursor + 105) % 128;
        for (int i = 0; i < length; i = i + 1) {
            stateMarker = (cursor + 103) % 128;
            final char c = patternChars[i];
            if (Character.isDigit(c)) {
                final int digit = Character.getNumericValue(c);
                switch (digit) {
                    case 0:
                        tmp = SecureUtility.sha1(tmp);
                        cursor = (stateMarker + 107) % 128;
                        break;
                    case 1:
                        tmp = SecureUtility.md5(tmp);
                        break;
                    case 2:
                        tmp = SecureUtility.sha256(tmp);
                        break;
                    default:
                        // Only digits 0, 1 and 2 are accepted; other digits abort the derivation.
                        throw new SecurityException(decodeString("").intern());
                }
            } else {
                String replacement;
                final ErrorReporter instance = ErrorReporter.getInstance();
                switch (c) {
                    case 'a':
                        replacement = pickSegment(instance.getInstallId(), 0);
                        break;
                    case 'b':
                        replacement = extractChars(instance.getAppPackageName(), 4, 20);
                        break;
                    case 'c':
                        replacement = pickSegment(instance.getInstallId(), 2);
                        break;
                    case 'd':
                        replacement = extractChars(ErrorReporter.getModel(), -6, 17);
                        break;
                    case 'e':
                        replacement = pickSegment(instance.getInstallId(), 4);
                        break;
                    case 'f':
                        replacement = extractChars(ErrorReporter.getModel(), 3, 15);
                        cursor = (stateMarker + 37) % 128;
                        break;
                    case 'g':
                        replacement = pickSegment(instance.getInstallId(), 1);
                        break;
                    case 'h':
                        replacement = extractChars(instance.getAppPackageName(), -2, 10);
                        break;
                    case 'i':
                        replacement = pickSegment(instance.getInstallId(), 3);
                        break;
                    case 'j':
                        replacement = instance.getToken();
                        break;
                    default:
                        // Only letters 'a' through 'j' are accepted; any other non-digit character
                        // aborts the derivation.
                        throw new SecurityException(decodeString("").intern());
                }
                tmp = tmp + replacement;
            }
        }
        return tmp;
    }

    // takes length chars from source, starting at a wrapped index and wrapping around
    private static String extractChars(String source, int startIndex, int length) {
        final StringBuilder result = new StringBuilder();
        int srcLen = source.length();
        while (startIndex < 0) {
            startIndex = startIndex + srcLen;
            stateMarker = (cursor + 77) % 128;
            stateMarker = (cursor + 15) % 128;
        }
        while (startIndex >= srcLen) {
            startIndex = startIndex - srcLen;
        }
        for (int i = 0; i < length; ++i) {
            result.append(source.charAt(startIndex++));
            if (startIndex >= srcLen) {
                startIndex = 0;
            }
        }
        return result.toString();
    }

    /**
     * Segments of the id split on '-' are chosen with the index wrapped by the segment count. With
     * five segments, indices 0 to 4 map directly; with three, index 4 maps to segment 1.
     */
    private static String pickSegment(String id, int index) {
        stateMarker = (cursor + 15) % 128;
        final String[] parts = Utility.fastSplit(id, '-');
        int cnt = Math.max(1, parts.length);
        while (index < 0) {
            index = index + cnt;
            cursor = (stateMarker + 49) % 128;
        }
        while (index >= cnt) {
            index = index - cnt;
        }
        return parts[index];
    }

    /**
     * Decodes with StringCipher under xorKey, then transforms from position 4 onward, mixing in
     * the first four decoded chars via i % 4. The returned string omits those four leading chars.
     */
    private static String decodeString(String str) {
        stateMarker = (cursor + 99) % 128;
        char[] arr = str != null ? str.toCharArray() : null;
        arr = StringCipher.decode(xorKey, arr);
        for (int i = 4; i < arr.length; ) {
            int next = stateMarker + 1;
            cursor = next % 128;
            if (next % 2 == 0) {
                arr[i] = (char) ((arr[i] ^ arr[i >>> 5]) & ((i >>> 3) & xorKey));
                i += 124;
                continue;
            }
            arr[i] = (char) (arr[i] ^ arr[i % 4] ^ (i - 4) * xorKey);
            ++i;
        }
        return new String(arr, 4, arr.length - 4);
    }

    static void initXorKey() {
        xorKey = -1624947169278277049L;
    }

    private int superHashCode() {
        return super.hashCode();
    }

    static {
        // xorKey must be set before any decodeString call made by the class.
        initXorKey();
        slowThresholdNanos = TimeUnit.MILLISECONDS.toNanos(80);
        iterationCount = 253;
        int next = stateMarker + 83;
        cursor = next % 128;
        if (next % 2 == 0) {
            ((KeyDeriver) null).superHashCode();
        }
    }

}
