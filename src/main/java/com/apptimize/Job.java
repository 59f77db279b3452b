/*
 * Pairs a task with a mutable done flag that starts false.
 */
package com.apptimize;

/**
 * A task handed to the main thread, with whether it has run.
 */
final class Job {
    final AbstractTask payload;
    boolean done;

    Job(AbstractTask payload) {
        this.payload = payload;
    }
}
