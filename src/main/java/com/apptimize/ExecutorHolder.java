/*
 * Holds one process-wide single-thread executor, so the tasks handed to it run one at a time, in
 * the order submitted.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs main-thread work where the process has no main looper.
 */
final class ExecutorHolder {
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private ExecutorHolder() {
    }
}
