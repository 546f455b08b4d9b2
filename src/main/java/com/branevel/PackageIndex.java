package com.branevel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The package specs by name, read from the serialized bytes the config sync downloads. Those bytes
 * come from the network, so they may name only the classes that such an index is made of.
 */
final class PackageIndex implements Serializable {
    private static final List<String> INDEX_CLASSES = Arrays.asList(HashMap.class.getName(), ArrayList.class.getName(),
            PackageSpec.class.getName(), Integer.class.getName(), Number.class.getName());

    private final Map<String, List<PackageSpec>> specs;

    @SuppressWarnings("unchecked")
    PackageIndex(byte[] data) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new IndexInputStream(data)) {
            specs = (Map<String, List<PackageSpec>>) in.readObject();
        }
    }

    final List<PackageSpec> lookup(String name) {
        return specs.get(name);
    }

    private static final class IndexInputStream extends ObjectInputStream {
        IndexInputStream(byte[] data) throws IOException {
            super(new ByteArrayInputStream(data));
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (!INDEX_CLASSES.contains(desc.getName())) {
                throw new InvalidClassException(desc.getName(), "not part of a package index");
            }
            return super.resolveClass(desc);
        }
    }
}
