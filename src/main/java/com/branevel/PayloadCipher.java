/*
 * Encrypts upload bytes into an EncryptedPayload, using the hex form of a key that generateKey
 * derives with that payload.
 */
package com.branevel;

import com.branevel.core.security.SecureUtility;

import javax.crypto.SecretKey;

/** Encrypts an upload with a freshly derived key. */
final class PayloadCipher {
    private PayloadCipher() {
    }

    static EncryptedPayload buildPayload(byte[] data) {
        EncryptedPayload payload = new EncryptedPayload();
        SecretKey key = KeyDeriver.generateKey(payload);
        // With no derived key the build fails with IllegalStateException.
        if (key == null) {
            throw new IllegalStateException();
        }
        payload.data = new SecureUtility(SecureUtility.bytesToHexString(key.getEncoded())).encrypt(data);
        return payload;
    }
}
