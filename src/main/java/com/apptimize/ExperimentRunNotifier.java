/*
 * A task that, when run, passes the record's label, its key and the first-run flag to the app's
 * listener, on whatever thread executes the task.
 */
package com.apptimize;

/**
 * Tells the app's listener that the user ran a variant of an experiment.
 */
class ExperimentRunNotifier extends AbstractTask {
    private final Apptimize.OnExperimentRunListener listener;
    private final TestRecord test;
    private final boolean firstRun;

    ExperimentRunNotifier(ApptimizeCore core, Apptimize.OnExperimentRunListener listener, TestRecord test,
                          boolean firstRun) {
        this.listener = listener;
        this.test = test;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(test.getLabel(), test.getKey(), firstRun);
    }
}
