/*
 * Pairs a queued task with its dispatcher; done is volatile, so a flag set on one thread is seen
 * by the others.
 */
package com.apptimize;

/**
 * A task queued for the dispatcher's thread, with whether it has run.
 */
final class PendingTask {
    final EventDispatcher dispatcher;
    final AbstractTask payload;
    volatile boolean done;

    PendingTask(EventDispatcher dispatcher, AbstractTask payload) {
        this.dispatcher = dispatcher;
        this.payload = payload;
    }
}
