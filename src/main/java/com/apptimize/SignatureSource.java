/*
 * Base for a value computed on demand: subclasses supply compute, and signature names the
 * computation after the runtime class.
 */
package com.apptimize;

/**
 * Something that computes one value when asked.
 */
abstract class SignatureSource<T> {
    public abstract T compute();

    // How traces name this computation.
    String signature() {
        // Uses the runtime subclass, so each subclass gets its own name without overriding.
        return getClass().getSimpleName();
    }
}
