package com.branevel;

import java.io.Serializable;

/** The SDK's stored settings: whether uploads are batched, the report URL and the config tree. */
final class ConfigSnapshot implements Serializable {
    private final boolean enabled;
    private final String label;
    private final ConfigNode configRoot;

    ConfigSnapshot(boolean enabled, String label, ConfigNode configRoot) {
        this.enabled = enabled;
        this.label = label;
        this.configRoot = configRoot;
    }

    final boolean isEnabled() {
        return enabled;
    }

    final String getLabel() {
        return label;
    }

    final ConfigNode getConfigRoot() {
        return configRoot;
    }
}
