/*
 * Wraps one parameter's value, fixed at construction; the value may be null.
 */
package com.apptimize;

/**
 * One named parameter's value.
 */
public final class Param<T> {
    final T value;

    public Param(T value) {
        this.value = value;
    }
}
