/*
 * Per-thread trace bookkeeping: a name and id fixed at creation, mutable depth and suppressed
 * counters, and entry slots sized by Tracer.maxDepth when built.
 */
package com.apptimize;

/**
 * A traced thread: its name and id, how deep its open records go, and how many records are suppressed.
 */
final class ThreadState {
    final String name;
    final long id;
    int depth;
    int suppressed;
    final TraceEntry[] entries = new TraceEntry[Tracer.maxDepth];

    ThreadState(Tracer tracer, long id, String name) {
        this.id = id;
        this.name = name;
    }
}
