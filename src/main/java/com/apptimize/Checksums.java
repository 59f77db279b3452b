/*
 * Reduces a map to the Adler-32 value of its sorted text form.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;

/**
 * Checksums that tell whether two copies of a state are the same.
 */
final class Checksums {

    private Checksums() {
    }

    static long compute(Map<?, ?> state) {
        Adler32 checksum = new Adler32();
        // Copying into a TreeMap sorts by key, so {b=2, a=1} and {a=1, b=2} both become "{a=1,
        // b=2}". The keys must be mutually comparable and non-null.
        StreamUtil.update(checksum, new TreeMap<Object, Object>(state).toString().getBytes(StandardCharsets.UTF_8));
        return checksum.getValue();
    }
}
