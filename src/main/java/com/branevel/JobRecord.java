package com.branevel;

/** The type of a job, as told by its tag. */
final class JobRecord {
    private final int value;

    JobRecord(int value) {
        this.value = value;
    }

    final int getValue() {
        return value;
    }
}
