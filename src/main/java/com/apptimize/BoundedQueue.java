/*
 * A synchronized queue with a capacity. add drops the oldest item when the queue is full, and
 * drain returns every item in insertion order and empties the queue.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A queue that keeps its newest items up to a capacity.
 */
final class BoundedQueue<T> {
    private final int capacity;
    private final Deque<T> items = new ArrayDeque<T>();

    BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        // At capacity, the oldest item goes first. For example, with capacity 3, adding a, b, c, d
        // leaves b, c, d.
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    synchronized List<T> drain() {
        // The list is a copy, so the items stay with the caller after clear.
        List<T> drained = new ArrayList<T>(items);
        items.clear();
        return drained;
    }
}
