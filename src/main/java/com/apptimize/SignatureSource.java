package com.apptimize;

/**
 * Something that computes one value when asked.
 */
abstract class SignatureSource<T> {
    public abstract T compute();
}
