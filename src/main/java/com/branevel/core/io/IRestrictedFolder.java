package com.branevel.core.io;

import java.io.FileNotFoundException;
import java.util.Set;

/**
 * A folder of stored items, each under its own key.
 */
public interface IRestrictedFolder<T extends IRestrictedFolderItem> {
    /** Stores the item; returns its key, or null when it could not be stored. */
    String put(T item);

    /** The oldest item, or null when the folder is empty. */
    T peek();

    T peek(String key) throws FileNotFoundException;

    /** Removes the oldest item. */
    void remove();

    void remove(String key);

    /** Removes the item and ignores any failure. */
    void silentRemove(String key);

    void replace(T item, String key) throws FileNotFoundException;

    Set<String> keysSet();
}
