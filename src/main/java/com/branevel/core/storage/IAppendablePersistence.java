package com.branevel.core.storage;

import java.util.List;

/**
 * An interface for a persistence service to persist data objects by
 * appending them to a list.<br>
 */
public interface IAppendablePersistence<T> {

    /**
     * appends the object values to the store file as bytes.<br>
     *
     * @param valueList
     */
    void append(List<T> valueList);

    /**
     * appends the object value to the store file as bytes.<br>
     *
     * @param value
     */
    void append(T value);

    /**
     * Load the data that was saved for this object.<br>
     *
     * @return the stored objects
     */
    List<T> read();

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

    /**
     * get the size of the file associated with this persistence
     *
     * @return The file size, or 0 if the file does not exist
     */
    long getFileSize();
}
