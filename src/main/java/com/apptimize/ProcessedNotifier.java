/*
 * Calls each app listener's onExperimentsProcessed in list order, then runs a RegisterCallbackTask
 * for the core on the same thread. A listener that throws stops the remaining listeners and the
 * callback task.
 */
package com.apptimize;

import java.util.List;

/**
 * Tells the app's listeners, then the core's callbacks, that the experiments were processed.
 */
class ProcessedNotifier extends AbstractTask {
    private final ApptimizeCore core;
    private final List<Apptimize.OnExperimentsProcessedListener> listeners;

    ProcessedNotifier(ApptimizeCore core, List<Apptimize.OnExperimentsProcessedListener> listeners) {
        this.core = core;
        this.listeners = listeners;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : listeners) {
            listener.onExperimentsProcessed();
        }
        new RegisterCallbackTask(core).run();
    }
}
