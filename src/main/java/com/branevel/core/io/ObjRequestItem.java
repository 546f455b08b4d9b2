package com.branevel.core.io;

import com.branevel.core.log.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Restricted Folder Object Item
 */
public class ObjRequestItem implements IRestrictedFolderItem {
    private String url;
    private String data;
    private long timestamp;
    private long expiryTime;
    private int maxRetries;
    private int numberOfRetries;

    public ObjRequestItem(String url, String data, long expiryTime) {
        this(url, data, System.currentTimeMillis(), expiryTime);
    }

    /**
     * creates an item
     *
     * @param url        request url
     * @param data       data
     * @param timestamp  time when item was created
     * @param expiryTime time after which the item is no longer valid
     */
    public ObjRequestItem(String url, String data, long timestamp, long expiryTime) {
        this(url, data, timestamp, expiryTime, 5);
    }

    public ObjRequestItem(String url, String data, long timestamp, long expiryTime, int maxRetries) {
        this.url = url;
        this.data = data;
        this.numberOfRetries = 0;
        this.timestamp = timestamp;
        this.expiryTime = expiryTime;
        this.maxRetries = maxRetries;
    }

    public String getUrl() {
        return url;
    }

    public String getData() {
        return data;
    }

    /**
     * returns a number of retries
     *
     * @return number of load retries
     */
    public int getNumberOfRetries() {
        return numberOfRetries;
    }

    /**
     * Increase a number of retries
     *
     * @return current number of tries
     */
    public int increaseNumberOfRetries() {
        return ++numberOfRetries;
    }

    private void writeObject(ObjectOutputStream out) {
        try {
            out.defaultWriteObject();
        } catch (IOException e) {
            decrypt("").intern();
            throw sneakyThrow(e);
        }
    }

    private void readObject(ObjectInputStream in) {
        try {
            in.defaultReadObject();
        } catch (IOException e) {
            decrypt("").intern();
            throw sneakyThrow(e);
        } catch (ClassNotFoundException e) {
            decrypt("").intern();
            throw sneakyThrow(e);
        }
    }

    /**
     * @return item timestamp of creation
     */
    @Override
    public long getItemTimestamp() {
        return timestamp;
    }

    @Override
    public boolean isValid() {
        boolean valid = true;
        boolean notExpired = expiryTime > System.currentTimeMillis();
        if (maxRetries > 0) {
            valid = maxRetries > numberOfRetries;
        }
        if (notExpired && valid) {
            return true;
        } else
            return false;
    }

    private static long xorKey;

    static {
        initXorKey();
        new Logger();
    }

    static void initXorKey() {
        xorKey = -2876749295044627607L;
    }

    // Decodes an obfuscated string: the first char is the seed, the rest is XOR-encoded with xorKey.
    private static String decrypt(String s) {
        char[] cs = s.toCharArray();
        char seed = cs[0];
        char[] result = new char[cs.length - 1];
        for (int i = 1; i < cs.length; i++) {
            result[i - 1] = (char) (int) (cs[i] ^ i * seed ^ xorKey);
        }
        return new String(result);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
