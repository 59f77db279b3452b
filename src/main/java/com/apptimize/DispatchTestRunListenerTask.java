/*
 * Holds a test run listener and, on run, posts a TestRunListenerNotifier that reads the listener
 * back through this task.
 */
package com.apptimize;

final class DispatchTestRunListenerTask extends AbstractTask {
    final Apptimize.OnTestRunListener listener;

    DispatchTestRunListenerTask(Apptimize.OnTestRunListener onTestRunListener) {
        this.listener = onTestRunListener;
    }

    public void run() {
        EventDispatcher.post(new TestRunListenerNotifier(this));
    }
}
