package com.branevel;

/** A job to schedule: its period and its type. */
final class ScheduledJob {
    final long periodMs;
    final JobRecord type;

    ScheduledJob(long periodMs, JobRecord type) {
        this.periodMs = periodMs;
        this.type = type;
    }
}
