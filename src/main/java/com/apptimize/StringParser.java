/*
 * Turns source text into a value of type T, or throws JSONException.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Reads a value from text.
 */
interface StringParser<T> {
    T parse(String source) throws JSONException;
}
