/*
 * Keeps one depth per thread, starting at zero; calls to enter and exit must pair, since an exit
 * without an enter makes the depth negative.
 */
package com.apptimize;

/**
 * Counts, per thread, how deep it is inside hooked calls.
 */
final class ReentryCounter {
    private final ThreadLocal<Integer> depth = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    void enter() {
        depth.set(depth.get() + 1);
    }

    void exit() {
        depth.set(depth.get() - 1);
    }

    int depth() {
        return depth.get();
    }
}
