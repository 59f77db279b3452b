/*
 * A mutable slot holding a kind, a detail string and a start time.
 */
package com.apptimize;

/**
 * One open trace record of a thread: what it is about and when it began.
 */
final class TraceEntry {
    TraceKind kind;
    String detail;
    long startTime;

    TraceEntry(Tracer tracer) {
    }
}
