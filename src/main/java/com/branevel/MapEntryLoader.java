package com.branevel;

/** A session's results, kept in the persisted list under the given settings. */
final class MapEntryLoader implements ResultHolder {
    private final PersistedListSource source;
    private final ConfigManager settings;

    MapEntryLoader(PersistedListSource source, ConfigManager settings) {
        this.source = source;
        this.settings = settings;
    }
}
