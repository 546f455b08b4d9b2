/*
 * Holds a byte array as a Serializable object. The same array is stored and returned, without a
 * copy.
 */
package com.branevel.core.util;

import java.io.Serializable;

public class ByteArrayWrapper implements Serializable {
    private final byte[] bytes;

    public ByteArrayWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
