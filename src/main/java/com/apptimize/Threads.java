/*
 * Each constant lazily creates its own executor: SERIAL a single thread that runs tasks one at a
 * time, WORKER the pool ThreadPoolFactory builds. A RuntimeException from a task is logged under
 * the constant's name.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's background threads: one serial queue, and a pool for work that may run side by side.
 */
enum Threads {
    SERIAL,
    WORKER;

    private ExecutorService executor;

    synchronized void submit(Runnable task) {
        executor().execute(() -> TaskExecutor.run(name(), task));
    }

    synchronized ExecutorService executor() {
        // Synchronized creation ensures each constant builds its executor only once.
        if (executor == null) {
            executor = this == SERIAL ? Executors.newSingleThreadExecutor() : new ThreadPoolFactory().compute();
        }
        return executor;
    }
}
