/*
 * Five constants tagging a trace record: call, object, result, thrown, event.
 */
package com.apptimize;

/**
 * What a trace record is about.
 */
enum TraceKind {
    CALL,
    OBJECT,
    RESULT,
    THROWN,
    EVENT
}
