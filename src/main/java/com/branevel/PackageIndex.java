package com.branevel;

import com.branevel.core.util.SerializeUtility;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** The package specs by name, read from the serialized bytes the config sync downloads. */
final class PackageIndex implements Serializable {
    private final Map<String, List<PackageSpec>> specs;

    PackageIndex(byte[] data) {
        specs = new SerializeUtility<Map<String, List<PackageSpec>>>().fromBytes(data);
    }

    final List<PackageSpec> lookup(String name) {
        return specs.get(name);
    }
}
