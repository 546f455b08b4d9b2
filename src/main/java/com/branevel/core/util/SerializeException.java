package com.branevel.core.util;

/**
 * Thrown when an object cannot be turned into bytes or back.
 */
public class SerializeException extends RuntimeException {
    public SerializeException(Throwable cause) {
        super(cause);
    }
}
