/*
 * Pairs the two directions of one mapping; getJsonType and getEntityType name the classes of S and
 * T.
 */
package com.apptimize;

/**
 * A two-way map between the JSON side S and the view side T of a value.
 */
public interface Converter<S, T> {
    T deserialize(S value);

    S serialize(T value);

    Class<S> getJsonType();

    Class<? extends T> getEntityType();
}
