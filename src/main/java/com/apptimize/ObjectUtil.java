/*
 * Gathers stateless static helpers for comparing and describing objects, making ids, reading small
 * files and copying maps. No method keeps anything between calls, and the private constructor
 * keeps the class from being created.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Small static helpers on objects shared across the SDK.
 */
final class ObjectUtil {

    private ObjectUtil() {
    }

    static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    static String describe(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // printStackTrace also writes the chained causes, so the returned text holds the whole
        // chain.
        throwable.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }

    static String getDeviceId() {
        return DeviceId.get();
    }

    static long generateId() {
        // Masking with Long.MAX_VALUE clears the sign bit, so an id is never negative; for
        // example, a high half of -1 becomes Long.MAX_VALUE.
        return UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
    }

    // The whole content of a small file, or null when it can't be read.
    static String readString(File file) {
        // try-with-resources closes the stream even when reading fails; any IOException, including
        // a missing file, gives null, and the bytes are decoded as UTF-8.
        try (InputStream in = new FileInputStream(file)) {
            return new String(StreamUtil.readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * For example, countNonNull(a, null, b) returns 2, and a call with no arguments returns 0.
     */
    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    // Copies a map, checking each value against the given type.
    static <K, V> Map<K, V> castValues(Map<K, ?> map, Class<V> type) {
        // LinkedHashMap keeps the source map's iteration order.
        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<K, ?> entry : map.entrySet()) {
            // Class.cast lets null through and throws ClassCastException on the first value of
            // another type, so the caller gets no partial copy.
            result.put(entry.getKey(), type.cast(entry.getValue()));
        }
        return result;
    }
}
