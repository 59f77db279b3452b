/*
 * Holds an immutable pair of strings, read directly through its final fields.
 */
package com.apptimize;

/**
 * A thread's state and its stack.
 */
final class ResultPair {
    final String first;
    final String second;

    ResultPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
