/*
 * A task that holds a listener, a test's info and a first-run flag, and on run passes the info and
 * the flag to onTestRun.
 */
package com.apptimize;

/**
 * Tells the app's listener that the user ran a test.
 */
class TestRunNotifier extends AbstractTask {
    private final Apptimize.OnTestRunListener listener;
    private final ApptimizeTestInfo info;
    private final boolean firstRun;

    TestRunNotifier(ApptimizeCore core, Apptimize.OnTestRunListener listener, ApptimizeTestInfo info,
                    boolean firstRun) {
        this.listener = listener;
        this.info = info;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onTestRun(info, firstRun);
    }
}
