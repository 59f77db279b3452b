/*
 * When run, gives the same ServerConfig to each listener in list order. A listener that throws
 * stops the ones after it.
 */
package com.apptimize;

/**
 * Tells the experiments manager's listeners of the results to keep.
 */
class ConfigChangedTask extends AbstractTask {
    private final ExperimentsManager manager;
    private final ServerConfig config;

    ConfigChangedTask(ExperimentsManager manager, ServerConfig config) {
        this.manager = manager;
        this.config = config;
    }

    @Override
    public void run() {
        for (ExperimentsListener listener : manager.listeners) {
            listener.onConfigChanged(config);
        }
    }
}
