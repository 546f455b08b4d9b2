/*
 * An unchecked exception built from either a message or a causing throwable.
 */
package com.branevel.core.Exceptions;

public class SecureUtilityException extends RuntimeException {
    public SecureUtilityException(String message) {
        super(message);
    }

    public SecureUtilityException(Throwable cause) {
        super(cause);
    }
}
