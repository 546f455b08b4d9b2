package com.branevel;

import java.util.Map;
import java.util.Set;

/** A recording session over a persisted list; subclasses give its keys, hooks and timeout. */
abstract class BaseSession {
    final PersistedListSource source;
    final ConfigManager settings;

    BaseSession(PersistedListSource source, ConfigManager settings) {
        this.source = source;
        this.settings = settings;
    }

    abstract Set<String> getKeys();

    abstract void onOpen(ActionRecord record, Map map);

    abstract void onClose(ActionRecord record, Map map);

    abstract void onRelease(ActionRecord record);

    abstract ResultHolder createSession(PersistenceBatcher store, ConfigManager settings);

    abstract long getTimeoutMillis();
}
