package com.branevel;

import android.content.Context;

import java.util.List;

/** Finds, in a config node, the jobs a named scheduler is to run. */
abstract class BaseJobScheduler {
    final String name;
    final Context context;

    BaseJobScheduler(String name, Context context) {
        this.name = name;
        this.context = context;
    }

    abstract List<ScheduledJob> findJobs(ConfigNode node);
}
