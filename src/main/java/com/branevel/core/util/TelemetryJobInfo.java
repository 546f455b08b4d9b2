/*
 * Stores each job record as a UTF-8 comma-separated line of outcome, job type and duration.
 * getDataObject writes the line, and the bytes constructor reads it back. The toBytes and
 * fromBytes methods work on the record they are given, not on this one.
 */
package com.branevel.core.util;

import java.nio.charset.StandardCharsets;

/**
 * The record of one job run (outcome, job type, duration), stored as a line of comma-separated numbers.
 */
public final class TelemetryJobInfo implements TelemetryModel<String> {
    private final boolean success;
    private final int jobType;
    private final long durationMs;

    public TelemetryJobInfo(boolean success, int jobType, long durationMs) {
        this.success = success;
        this.jobType = jobType;
        this.durationMs = durationMs;
    }

    public TelemetryJobInfo(byte[] bytes) {
        // For example, "1,3,250" gives success true, jobType 3 and durationMs 250. Any first field
        // other than "1" gives false. Fewer than three fields throws
        // ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
        String[] parts = new String(bytes, StandardCharsets.UTF_8).split(",");
        this.success = "1".equals(parts[0]);
        this.jobType = Integer.parseInt(parts[1]);
        this.durationMs = Long.parseLong(parts[2]);
    }

    @Override
    public Object fromBytes(byte[] data) {
        return new TelemetryJobInfo(data);
    }

    @Override
    public String getDataObject() {
        // For example, success true, type 3 and 250 ms give "1,3,250".
        return (success ? 1 : 0) + "," + jobType + "," + durationMs;
    }

    @Override
    public byte[] toBytes(Object model) {
        // The model is cast, so anything but a TelemetryJobInfo throws ClassCastException.
        return ((TelemetryJobInfo) model).getDataObject().getBytes(StandardCharsets.UTF_8);
    }
}
