/*
 * Collects handlers under stage numbers and runs them together on the SDK's serial thread.
 * schedule posts a task that calls dispatch, and dispatch fetches the storage node once and hands
 * that same node to every handler. shutdown stops both new posts and dispatches that are already
 * queued.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs the results store's stages against its storage: the storage stage (load, save), then the default one.
 */
class ConfigDispatcher {
    static final int STORAGE_STAGE = 0;
    static final int DEFAULT_STAGE = 1;

    interface Stage {
        void run(ApptimizeServices storage);
    }

    private final ConfigStore store;
    private final NodeProvider nodeProvider;
    private final SettingsProvider settingsProvider;
    /**
     * The TreeMap keeps keys sorted, so stage 0 always runs before stage 1. Within a stage,
     * handlers run in registration order.
     */
    private final Map<Integer, List<Stage>> stages = new TreeMap<Integer, List<Stage>>();
    /**
     * Volatile, so a shutdown made on one thread is seen by schedule without taking the lock.
     */
    private volatile boolean shutDown;

    ConfigDispatcher(ConfigStore store, NodeProvider nodeProvider, SettingsProvider settingsProvider) {
        this.store = store;
        this.nodeProvider = nodeProvider;
        this.settingsProvider = settingsProvider;
    }

    /**
     * Uses the same lock as dispatch, so no handler is added while the lists are being walked.
     */
    synchronized void register(int stage, Stage handler) {
        List<Stage> handlers = stages.get(stage);
        if (handlers == null) {
            handlers = new ArrayList<Stage>();
            stages.put(stage, handlers);
        }
        handlers.add(handler);
    }

    // Runs every stage on the SDK's serial thread.
    void schedule() {
        if (!shutDown) {
            settingsProvider.getSettings().post(Threads.SERIAL, new DispatchStagesTask(this));
        }
    }

    void shutdown() {
        shutDown = true;
    }

    synchronized void dispatch() {
        // Checked again here because a task posted before shutdown may still run after it.
        if (shutDown) {
            return;
        }
        ApptimizeServices storage = nodeProvider.getNode();
        for (List<Stage> handlers : stages.values()) {
            for (Stage handler : handlers) {
                handler.run(storage);
            }
        }
    }

    private static final class DispatchStagesTask extends AbstractTask {
        private final ConfigDispatcher dispatcher;

        DispatchStagesTask(ConfigDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public void run() {
            dispatcher.dispatch();
        }
    }
}
