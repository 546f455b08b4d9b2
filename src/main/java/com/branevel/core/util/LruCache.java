package com.branevel.core.util;

/**
 * A size-bounded cache that drops the least recently used entries, over the framework's LruCache.
 */
public class LruCache<K, V> implements ICache<K, V> {
    private final android.util.LruCache<K, V> cache;

    public LruCache(int maxSize) {
        cache = new android.util.LruCache<K, V>(maxSize) {
            @Override
            protected int sizeOf(K key, V value) {
                return LruCache.this.sizeOf(key, value);
            }
        };
    }

    /** The size of one entry; 1 unless a subclass measures it. */
    protected int sizeOf(K key, V value) {
        return 1;
    }

    @Override
    public V get(K key) {
        return cache.get(key);
    }

    @Override
    public void put(K key, V value) {
        cache.put(key, value);
    }

    @Override
    public V remove(K key) {
        return cache.remove(key);
    }

    @Override
    public int size() {
        return cache.size();
    }

    @Override
    public void clearAll() {
        cache.evictAll();
    }
}
