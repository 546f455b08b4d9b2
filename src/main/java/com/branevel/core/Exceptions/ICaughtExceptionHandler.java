/*
 * Takes caught throwables for an implementation to handle.
 */
package com.branevel.core.Exceptions;

public interface ICaughtExceptionHandler {
    void handleException(Throwable throwable);
}
