package com.branevel;

import java.util.Map;
import java.util.Set;

final class SessionPolicy extends BaseSession {
    private final long timeoutMillis;

    @Override
    final Set<String> getKeys() {
        return null;
    }

    @Override
    final void onOpen(ActionRecord record, Map map) {
    }

    @Override
    final void onClose(ActionRecord record, Map map) {
    }

    @Override
    final ResultHolder createSession(PersistenceBatcher store, ConfigManager settings) {
        return new MapEntryLoader((PersistedListSource) store, settings);
    }

    @Override
    final long getTimeoutMillis() {
        return this.timeoutMillis;
    }

    SessionPolicy(PersistedListSource source, ConfigManager settings) {
        super(source, settings);
        this.timeoutMillis = 300L;
    }

    @Override
    final void onRelease(ActionRecord record) {
    }
}
