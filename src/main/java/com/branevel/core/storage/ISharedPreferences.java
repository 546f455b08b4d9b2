package com.branevel.core.storage;

/**
 * Proxy interface for shared preferences like methods.
 */
public interface ISharedPreferences {

    /**
     * Erases all stored values
     */
    void clear();

    /**
     * Removes a stored property value
     * @param key
     */
    void removeValue(String key);

    /**
     * Checks if a key is has a value stored in the SharedPreferences
     * @param key
     */
    boolean containsKey(String key);

    /**
     * Stores an {@link java.lang.Boolean} value
     *
     * @param key
     * @param value
     */
    void putBooleanValue(final String key, Boolean value);

    /**
     * Stores an {@link java.lang.Integer} value
     *
     * @param key
     * @param value
     */
    void putIntValue(final String key, Integer value);

    /**
     * Stores an {@link java.lang.Long} value
     *
     * @param key
     * @param value
     */
    void putLongValue(final String key, Long value);

    /**
     * Stores an {@link java.lang.Double} value
     *
     * @param key
     * @param value
     */
    void putDoubleValue(final String key, Double value);

    /**
     * Stores a {@link java.lang.String} value
     *
     * @param key
     * @param value
     */
    void putStringValue(final String key, String value);

    /**
     * Gets a {@link java.lang.Boolean} value for a specified key.
     * If the value is not there, returns the default value.
     *
     * @param defaultValue
     * @return a {@link java.lang.Boolean} value
     */
    Boolean getBoolean(String key, Boolean defaultValue);

    /**
     * Gets a {@link java.lang.Integer} value for a specified key.
     * If the value is not there, returns the default value.
     *
     * @param defaultValue
     * @return a {@link java.lang.Integer} value
     */
    Integer getInt(String key, Integer defaultValue);

    /**
     * Gets a {@link java.lang.Long} value for a specified key.
     * If the value is not there, returns the default value.
     *
     * @param defaultValue
     * @return a {@link java.lang.Long} value
     */
    Long getLong(String key, Long defaultValue);

    /**
     * Gets a {@link java.lang.Double} value for a specified key.
     * If the value is not there, returns the default value.
     *
     * @param defaultValue
     * @return a {@link java.lang.Double} value
     */
    Double getDouble(String key, Double defaultValue);

    /**
     * Gets a {@link java.lang.String} value for a specified key.
     * If the value is not there, returns the default value.
     *
     * @param defaultValue
     * @return a {@link java.lang.String} value
     */
    String getString(String key, String defaultValue);

    /**
     * Commits the data in the current operation.
     */
    void commitAllValues();

    /**
     * Save the data to the shared preferences.
     */
    void applyAllValues();

    /**
     * Commits the existing {@link java.lang.Boolean} value as a new value.
     * This methods commits the data in the current operation.
     *
     * @param key
     * @param newValue
     */
    void commitBoolean(final String key, Boolean newValue);

    /**
     * Commits the existing {@link java.lang.Integer} value as a new value.
     * This methods commits the data in the current operation.
     *
     * @param key
     */
    void commitInt(final String key, Integer newValue);

    /**
     * Commits the existing {@link java.lang.Long} value as a new value.
     * This methods commits the data in the current operation.
     *
     * @param key
     */
    void commitLong(final String key, Long newValue);

    /**
     * Commits the existing {@link java.lang.Double} value as a new value.
     * This methods commits the data in the current operation.
     *
     * @param key
     */
    void commitDouble(final String key, Double newValue);

    /**
     * Commits the existing {@link java.lang.String} value as a new value.
     * This methods commits the data in the current operation.
     *
     * @param key
     */
    void commitString(final String key, String newValue);

    /**
     * Applies a new value for the supplied key.
     * @param key
     * @param newValue
     */
    void applyValue(String key, Object newValue);
}
