package com.branevel.core.storage;

/**
 * An interface for a persistence service to persist data objects.<br>
 */
public interface IPersistence<T> {

    /**
     * Saves the object to the store.<br>
     *
     * @param value
     */
    void save(T value);

    /**
     * Load the data that was saved for this object.<br>
     *
     * @return T
     */
    T read();

    /**
     * Delete the stored object file.
     */
    void delete();

    /**
     * Return the time when the data was last saved.<br>
     *
     * @return long
     */
    long lastSavedTimestamp();
}
