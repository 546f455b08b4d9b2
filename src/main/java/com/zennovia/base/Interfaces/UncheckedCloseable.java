/*
 * Redeclares AutoCloseable.close() without a throws clause, so callers need not catch checked
 * exceptions.
 */
package com.zennovia.base.Interfaces;

public interface UncheckedCloseable extends AutoCloseable {
    @Override
    abstract public void close();
}
