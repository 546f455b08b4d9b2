/*
 * Key-value cache contract; LruCache implements it over the framework cache.
 */
package com.branevel.core.util;

public interface ICache<K, V> {
    V get(K key);

    void put(K key, V value);

    V remove(K key);

    int size();

    void clearAll();
}
