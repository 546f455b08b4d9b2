package com.branevel.core.storage;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An interface for a persistence service to persist data objects.<br>
 */
public interface IPersistence<T> {

    /**
     * Saves the object to the store.<br>
     *
     * @param value
     */
    void save(T value) throws IOException;

    /**
     * Load the data that was saved for this object.<br>
     *
     * @return T
     */
    T read() throws FileNotFoundException;

    /**
     * Delete the stored object file.
     */
    void delete() throws FileNotFoundException;

    /**
     * Return the time when the data was last saved.<br>
     *
     * @return long
     */
    long lastSavedTimestamp();
}
