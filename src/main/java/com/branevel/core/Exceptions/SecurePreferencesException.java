/*
 * An unchecked exception that carries only a message, no cause.
 */
package com.branevel.core.Exceptions;

public class SecurePreferencesException extends RuntimeException {
    public SecurePreferencesException(String message) {
        super(message);
    }
}
