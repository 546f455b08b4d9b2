package com.branevel.core.io.fuj;

/**
 * Thrown when a text is not a JSON object.
 */
public class FujException extends Exception {
    public FujException(Throwable cause) {
        super(cause);
    }
}
