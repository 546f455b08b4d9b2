package com.branevel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** An encrypted upload with what the receiver needs to derive its key (see {@link KeyDeriver}). */
final class EncryptedPayload {
    long timestamp;
    String name;
    int code;
    byte[] data;

    /** Timestamp, key recipe, iteration count, then the encrypted data. */
    final byte[] encodePayload() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeLong(timestamp);
            out.writeUTF(name);
            out.writeInt(code);
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
