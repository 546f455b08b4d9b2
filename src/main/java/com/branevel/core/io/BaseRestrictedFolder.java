/*
 * Items pass through SerializeUtility to and from bytes. keysSet lists the folder's file names
 * oldest first, and peek() and remove() without a key act on the first of them. Methods
 * synchronize on the instance, with silentRemove going through remove, so calls on one object do
 * not interleave.
 */
package com.branevel.core.io;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.util.SerializeException;
import com.branevel.core.util.SerializeUtility;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps each item serialized in its own file of one folder, named after the item's timestamp (or the next free
 * number above it), and refuses new items once the folder would grow past its size limit.
 */
public class BaseRestrictedFolder<T extends IRestrictedFolderItem> implements IRestrictedFolder<T> {
    private static final Comparator<String> OLDEST_FIRST = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            // Shorter names sort first, then text order, which matches numeric order for
            // non-negative stamps without leading zeros: "99" precedes "100".
            int byLength = a.length() - b.length();
            return byLength != 0 ? byLength : a.compareTo(b);
        }
    };

    private final File folder;
    private final long maxBytes;
    private final SerializeUtility<T> serializer = new SerializeUtility<>();

    public BaseRestrictedFolder(File folder, long maxBytes) {
        this.folder = folder;
        this.maxBytes = maxBytes;
        // Creates the folder and its parents up front; an existing folder is left untouched.
        folder.mkdirs();
    }

    @Override
    public synchronized String put(T item) {
        byte[] data = serializer.toBytes(item);
        // The limit covers all stored files plus the new item, summed from disk on each put: 900
        // bytes stored, 200 new and a limit of 1000 returns null.
        long used = 0;
        for (String key : keysSet()) {
            used += new File(folder, key).length();
        }
        if (used + data.length > maxBytes) {
            return null;
        }
        long stamp = item.getItemTimestamp();
        // Clashing timestamps take the next free number, so two items stamped 5000 become files
        // 5000 and 5001.
        while (new File(folder, String.valueOf(stamp)).exists()) {
            stamp++;
        }
        String key = String.valueOf(stamp);
        try {
            write(new File(folder, key), data);
            return key;
        } catch (IOException e) {
            // A failed write is reported to CaughtExceptionManager and returns null, as a full
            // folder does.
            CaughtExceptionManager.handleException(e);
            return null;
        }
    }

    @Override
    public synchronized T peek() {
        Set<String> keys = keysSet();
        if (keys.isEmpty()) {
            return null;
        }
        try {
            // The sorted set's first key is the oldest item.
            return peek(keys.iterator().next());
        } catch (FileNotFoundException e) {
            // A file gone between listing and reading counts as empty.
            return null;
        }
    }

    @Override
    public synchronized T peek(String key) throws FileNotFoundException {
        File file = new File(folder, key);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return serializer.fromBytes(data);
        } catch (FileNotFoundException e) {
            // A missing file stays a FileNotFoundException; other IO failures become the unchecked
            // SerializeException.
            throw e;
        } catch (IOException e) {
            throw new SerializeException(e);
        }
    }

    @Override
    public synchronized void remove() {
        Set<String> keys = keysSet();
        if (!keys.isEmpty()) {
            remove(keys.iterator().next());
        }
    }

    @Override
    public synchronized void remove(String key) {
        new File(folder, key).delete();
    }

    @Override
    public void silentRemove(String key) {
        try {
            remove(key);
        } catch (RuntimeException ignored) {
            // nothing to report
        }
    }

    @Override
    public synchronized void replace(T item, String key) throws FileNotFoundException {
        File file = new File(folder, key);
        // Unlike put, only an existing key is overwritten and no new key is made.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        try {
            write(file, serializer.toBytes(item));
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new SerializeException(e);
        }
    }

    /** The keys, oldest first. */
    @Override
    public synchronized Set<String> keysSet() {
        // Rebuilt from a directory listing on every call, so it sees files added or removed
        // outside this object.
        Set<String> keys = new TreeSet<>(OLDEST_FIRST);
        String[] names = folder.list();
        // folder.list() returns null when the folder is missing or unreadable, which gives an
        // empty set.
        if (names != null) {
            for (String name : names) {
                keys.add(name);
            }
        }
        return keys;
    }

    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
