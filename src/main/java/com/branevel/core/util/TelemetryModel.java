package com.branevel.core.util;

/**
 * A telemetry record that is stored as bytes.
 */
public interface TelemetryModel<T> {
    Object fromBytes(byte[] data);

    T getDataObject();

    byte[] toBytes(Object model);
}
