/*
 * Seven constants; the enum only names them and holds no logic.
 */
package com.apptimize;

/**
 * The kind of value a targeting rule compares against, decided by its operator.
 */
enum ValueType {
    SIMPLE,
    LIST,
    SET,
    MAP,
    COMPOUND,
    ATTRIBUTE,
    INVALID
}
