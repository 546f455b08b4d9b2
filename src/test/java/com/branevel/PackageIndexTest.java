/*
 * Tests that PackageIndex looks up, by key, a serialized map of PackageSpec lists, and that it
 * refuses serialized bytes whose map holds a Date instead.
 */
package com.branevel;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/** The package index that the config sync reads from downloaded bytes. */
public class PackageIndexTest {
    /**
     * Java-serializes one object into the bytes a PackageIndex is built from.
     */
    private static byte[] serialized(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    @Test(expected = InvalidClassException.class)
    public void anIndexIsReadAndBytesNamingAnyOtherClassAreRefused() throws Exception {
        HashMap<String, Object> specs = new HashMap<>();
        specs.put("camera", new ArrayList<>(Collections.singletonList(new PackageSpec("en", 1))));
        assertEquals(1, (int) new PackageIndex(serialized(specs)).lookup("camera").get(0).getOrientation());

        // Swapping the list for a Date must make the second construction throw
        // InvalidClassException; the lookup above has to pass first, or the test fails on that
        // assertion instead.
        specs.put("camera", new Date(0));
        new PackageIndex(serialized(specs));
    }
}
