package com.apptimize;

/**
 * The value of a property that holds none.
 */
class NullValue {
}
