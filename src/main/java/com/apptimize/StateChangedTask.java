/*
 * Delivers one state change to each of the experiments manager's listeners, passing the old and
 * new snapshots and where the change came from.
 */
package com.apptimize;

/**
 * Tells the experiments manager's listeners of a new experiment state.
 */
class StateChangedTask extends AbstractTask {
    private final ExperimentsManager manager;
    private final ExperimentSnapshot oldState;
    private final ExperimentSnapshot newState;
    private final ChangeOrigin origin;

    StateChangedTask(ExperimentsManager manager, ExperimentSnapshot oldState, ExperimentSnapshot newState,
                     ChangeOrigin origin) {
        this.manager = manager;
        this.oldState = oldState;
        this.newState = newState;
        this.origin = origin;
    }

    @Override
    public void run() {
        // Listeners are called in the order of the manager's collection, on whatever thread runs
        // this task; one that throws stops the ones after it.
        for (ExperimentsListener listener : manager.listeners) {
            listener.onStateChanged(oldState, newState, origin);
        }
    }
}
