/*
 * Keeps an unmodifiable copy of a list taken at construction, readable only by size and index.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A copy of a list taken at one moment, so that later changes to the list don't reach it.
 */
final class SnapshotList<T> {
    private final List<T> items;

    private SnapshotList(List<T> items) {
        this.items = Collections.unmodifiableList(new ArrayList<T>(items));
    }

    static <T> SnapshotList<T> copyOf(List<T> items) {
        // The private constructor makes this the only way to build one, so every instance holds
        // its own copy.
        return new SnapshotList<T>(items);
    }

    int size() {
        return items.size();
    }

    T get(int index) {
        // An index outside 0 to size-1 throws IndexOutOfBoundsException.
        return items.get(index);
    }
}
