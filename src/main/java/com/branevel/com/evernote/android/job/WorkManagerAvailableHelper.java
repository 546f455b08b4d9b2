/*
 * Decides once, when the class loads, whether a class named by a decoded string can be loaded, and
 * caches the answer in a constant that isWorkManagerApiSupported returns.
 */
package com.branevel.com.evernote.android.job;

final class WorkManagerAvailableHelper {
    private static final boolean MANAGER_IN_CLASSPATH;

    public static boolean isWorkManagerApiSupported() {

        return MANAGER_IN_CLASSPATH;
    }

    private WorkManagerAvailableHelper() {
    }

    // Detects whether the WorkManager classes can be loaded
    static {
        // Static blocks run in text order, so the key must be set before decoding; decryptKey has
        // no initializer below, so the value survives.
        initDecryptKey();
        boolean availalbleClass = false;
        try {
            Class.forName(decryptString("")
                    .intern());
            availalbleClass = true;
        } catch (Throwable th) {
            availalbleClass = false;
        }
        MANAGER_IN_CLASSPATH = availalbleClass;
         
    }

    private static int offset = 0;
    private static int mutationIndex = 1;
    private static long decryptKey;

    private static String decryptString(String enc) {
        char[] encryptedChars = enc != null ? enc.toCharArray() : enc.toCharArray();
        // The first char is a seed, not output, so the result is one char shorter.
        int first = encryptedChars[0];
        char[] decryptedChars = new char[encryptedChars.length - 1];
        int i = 1;
        while(i < encryptedChars.length) {
            // Char i is XORed with i times the seed, so seed 3 gives 6 at i=2, then with the key's
            // low 16 bits.
            decryptedChars[i-1] = (char) ((encryptedChars[i] ^ (i*first)) ^ decryptKey);
            ++i;
            offset = (mutationIndex + 3) % 128;
        }
       
        return new String(decryptedChars);
    }

    static void initDecryptKey() {
        decryptKey = -3012034331697312050L;
    }
}
