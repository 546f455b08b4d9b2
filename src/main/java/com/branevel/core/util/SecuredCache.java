/*
 * Keeps values in an LruCache as encrypted serialized bytes. put serializes the value, encrypts it
 * with a SecureUtility built from the constructor key and stores it in a ByteArrayWrapper; get and
 * remove decrypt and deserialize in the reverse order. The LruCache measures each entry by
 * decoding it again and asking the value's sizeOf. The Object overloads from ICache cast their
 * arguments and forward to the typed String methods. A SerializeException is passed to
 * CaughtExceptionManager and becomes a null result or an entry of size 0.
 */
package com.branevel.core.util;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.security.ISecureUtility;
import com.branevel.core.security.SecureUtility;
import com.runtime.cipher.XxteaCipher;

public class SecuredCache<V extends ISizable> implements ICache {

    // Call counters; on some parities a call deliberately fails at runtime.
    private static int stateA = 1;
    private static int stateB = 0;
    /**
     * One instance encrypts on put and decrypts on get, remove and sizing, so stored bytes stay
     * readable for the life of the cache.
     */
    private final ISecureUtility secureUtility;
    private final ISerialize<V> serializer;
    /**
     * Holds only encrypted bytes; plain values exist only transiently while reading or writing.
     */
    private ICache<String, ByteArrayWrapper> cache;

    @Override
    public Object get(Object key) {
        int next = stateB + 77;
        stateA = next % 128;
        // The cast requires a String key; any other key type throws ClassCastException before the
        // lookup.
        V obj = get((String) key);
        next = stateA + 101;
        stateB = next % 128;
        if (next % 2 == 0) {
            return obj;
        }
        int quotient = 1 / 0;
        return obj;
    }

    @Override
    public void put(Object key, Object value) {
        int next = stateB + 23;
        stateA = next % 128;
        boolean fail = false;
        if (next % 2 == 0) {
            fail = true;
        }
        put((String) key, (V) value);
        if (fail) {
            ((SecuredCache) null).superHashCode();
        }
        next = stateA + 27;
        stateB = next % 128;
        if (next % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public Object remove(Object key) {
        int next = stateA + 29;
        stateB = next % 128;
        // Forwards to the typed remove, so a null key throws NullPointerException here too.
        V obj = remove((String) key);
        next = stateB + 61;
        stateA = next % 128;
        return obj;
    }

    /**
     * Creates a cache backed by an LruCache of the given size and secured with the given key
     *
     * @param size Maximum size of this cache
     * @param key  key to encrypt and decrypt objects in this cache
     */
    public SecuredCache(int size, String key) {
        // The sizing code below reads secureUtility and serializer, which are assigned only after
        // this cache is built, so sizeOf must not run during construction.
        cache = new LruCache<String, ByteArrayWrapper>(size) {

            @Override
            protected final int sizeOf(String key, ByteArrayWrapper ba) {
                return sizeOfWrapper(ba);
            }

            private int sizeOfWrapper(ByteArrayWrapper ba) {
                ISizable obj = null;
                try {
                    // An entry that fails to deserialize is reported and counted with size 0.
                    obj = readEntry(SecuredCache.this, ba);
                } catch (SerializeException e) {
                    CaughtExceptionManager.handleException(e);
                    obj = null;
                }
                if (obj != null) {
                    return obj.sizeOf();
                }
                return 0;
            }
        };
        secureUtility = new SecureUtility(key);
        serializer = new SerializeUtility<V>();
    }

    /**
     * Retrieve an item from the cache
     *
     * @param key key to identify the wrapped object
     * @return wrapped object from the cache if it exists, otherwise <code>null</code>
     */
    public V get(String key) {
        // A null key returns null here, while put and remove throw NullPointerException for it.
        if (key != null) {
            final ByteArrayWrapper ba = cache.get(key);
            if (ba == null) {
                return null;
            }

            V obj = null;
            try {
                // Decrypt first, then deserialize, mirroring put's serialize-then-encrypt order.
                final byte[] decrypted = secureUtility.decrypt(ba.getBytes());
                obj = serializer.fromBytes(decrypted);
            } catch (SerializeException e) {
                CaughtExceptionManager.handleException(e);
                return null;
            }

            int next = stateB + 41;
            stateA = next % 128;
            if (next % 2 == 0) {
                ((SecuredCache) null).superHashCode();
            }
            return obj;
        } else {
            int next = stateB + 91;
            stateA = next % 128;
            if (next % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            return null;

        }
    }

    /**
     * Places an object in the cache, identified by a given key
     *
     * @param key identify the object
     * @param obj the object to serialize and store
     */
    public void put(String key, V obj) {
        // A null key or a null value both skip this block and reach the NullPointerException at
        // the end.
        if (key != null) {
            int next = stateB + 79;
            stateA = next % 128;
            if (next % 2 == 0) {
                ((SecuredCache) null).superHashCode();
            }
            if (obj != null) {
                // If toBytes throws, serialized keeps this zero-length array, which is still
                // encrypted and stored under the key.
                byte[] serialized = new byte[0];
                try {
                    serialized = serializer.toBytes(obj);
                    next = stateA + 99;
                    stateB = next % 128;
                } catch (SerializeException e) {
                    CaughtExceptionManager.handleException(e);
                }
                // Only a null returned by toBytes skips storing; the method still returns
                // normally.
                if (serialized != null) {
                    final byte[] encrypted = secureUtility.encrypt(serialized);
                    final ByteArrayWrapper wrapper = new ByteArrayWrapper(encrypted);
                    cache.put(key, wrapper);
                }
                return;
            }
        }

        throw new NullPointerException(decodeString(new int[]{}, 28).intern());
    }

    /**
     * Remove a wrapped object from this cache
     *
     * @param key key to identify the wrapped object
     * @return wrapped object from the cache in case it was removed successfully, otherwise
     * <code>null</code>
     */
    public V remove(String key) {
        int next = stateA + 41;
        stateB = next % 128;
        if (next % 2 != 0) {
            ((SecuredCache) null).superHashCode();
        }
        if (key == null) {
            throw new NullPointerException(decodeString(new int[]{}, 28).intern());
        }

        // The entry is taken out before decoding, so a value that fails to deserialize is still
        // gone and null is returned.
        final ByteArrayWrapper ba = cache.remove(key);
        if (ba == null) {
            return null;
        }
        V obj = null;
        try {
            final byte[] decrypted = secureUtility.decrypt(ba.getBytes());
            obj = serializer.fromBytes(decrypted);
        } catch (SerializeException e) {
            CaughtExceptionManager.handleException(e);
            return null;
        }

        next = stateB + 5;
        stateA = next % 128;
        return obj;
    }

    /**
     * Gets the size of the underlying cache
     *
     * @return size of the underlying cache
     */
    @Override
    public int size() {
        int next = stateA + 37;
        stateB = next % 128;
        final int ret;
        if (next % 2 == 0) {
            // Both branches return the underlying cache's size, which counts in the units reported
            // by sizeOf.
            ret = cache.size();
        } else {
            ret = cache.size();
            ((SecuredCache) null).superHashCode();
        }

        next = stateA + 89;
        stateB = next % 128;
        return ret;
    }

    /**
     * Clear all entries from this cache
     */
    @Override
    public void clearAll() {
        int next = stateB + 55;
        stateA = next % 128;
        if (next % 2 != 0) {
            cache.clearAll();
        } else {
            cache.clearAll();
            ((SecuredCache) null).superHashCode();
        }
    }

    // Decrypts and deserializes a stored entry of the given cache.
    private static ISizable readEntry(SecuredCache<?> cache, ByteArrayWrapper wrapper) throws SerializeException {
        int next = stateB + 7;
        stateA = next % 128;
        ISizable obj;
        if (next % 2 == 0) {
            final byte[] decrypted = cache.secureUtility.decrypt(wrapper.getBytes());
            obj = cache.serializer.fromBytes(decrypted);
            int quotient = 1 / 0;
        } else {
            final byte[] decrypted = cache.secureUtility.decrypt(wrapper.getBytes());
            obj = cache.serializer.fromBytes(decrypted);
        }
        next = stateA + 67;
        stateB = next % 128;
        return obj;
    }

    /**
     * Copied on each decode so the cipher can work on its own key array without touching this one.
     */
    private static int[] cipherKey = new int[]{};

    private static String decodeString(final int[] cipherText, final int contentLength) {
        int next = stateA + 15;
        stateB = next % 128;
        final char[] text = new char[4];
        // Each int yields two 16-bit chars, so the result holds twice as many chars as cipherText
        // has ints.
        char[] resultInCh = new char[cipherText.length << 1];
        final int[] keyText = cipherKey.clone();
        int i = 0;
        while (true) {
            final boolean hasMore;
            if (i < cipherText.length) {
                hasMore = true;
            } else {
                hasMore = false;
            }
            if (hasMore) {
                int step = stateB + 47;
                stateA = step % 128;
                // Each pair of ints splits into four chars, high half then low half; for example
                // 0x00010002 gives the chars 0x0001 and 0x0002.
                text[0] = (char) (cipherText[i] >> 16);
                text[1] = (char) cipherText[i];
                text[2] = (char) (cipherText[i + 1] >> 16);
                text[3] = (char) cipherText[i + 1];
                // The four chars are processed in place with the cloned key, then copied to
                // positions i*2 through i*2+3.
                XxteaCipher.crypt(text, keyText, false);
                resultInCh[i << 1] = text[0];
                resultInCh[(i << 1) + 1] = text[1];
                resultInCh[(i << 1) + 2] = text[2];
                resultInCh[(i << 1) + 3] = text[3];
                // Advancing by two consumes one int pair per pass: i = 0 fills chars 0..3, i = 2
                // fills chars 4..7.
                i += 2;
                step = stateA + 71;
                stateB = step % 128;
                continue;
            }
            break;
        }
        // Only the first contentLength chars are kept, which drops padding from the last four-char
        // block.
        return new String(resultInCh, 0, contentLength);
    }

    // Target of the deliberate null-receiver calls above.
    private int superHashCode() {
        return super.hashCode();
    }
}
