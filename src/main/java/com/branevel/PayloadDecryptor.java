package com.branevel;

import com.branevel.core.security.SecureUtility;

/** Decrypts a downloaded payload with the two keys of the config's region. */
final class PayloadDecryptor {
    static byte[] decryptPayload(byte[] data, int keyA, int keyB) {
        return new SecureUtility(String.valueOf(keyA) + keyB).decrypt(data);
    }
}
