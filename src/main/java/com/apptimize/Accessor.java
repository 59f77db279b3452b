/*
 * Lets callers read and write one typed property on one view class.
 */
package com.apptimize;

/**
 * Reads and writes one value of type T on views of class V.
 */
interface Accessor<T, V> {
    Class<V> getViewClass();

    T get(V view);

    void set(V view, T value) throws AccessorException;
}
