/*
 * Converts values of type T to byte arrays and back.
 */
package com.branevel.core.util;

public interface ISerialize<T> {
    byte[] toBytes(T object);
    T fromBytes(byte[] bytes);
}
