/*
 * A task that, when run, passes the stored test info to the listener's onEnrolledInTest on
 * whichever thread runs it.
 */
package com.apptimize;

/**
 * Tells the app's listener that the user joined a test.
 */
class EnrollmentNotifier extends AbstractTask {
    private final Apptimize.OnTestEnrollmentChangedListener listener;
    private final ApptimizeTestInfo info;

    EnrollmentNotifier(ApptimizeCore core, Apptimize.OnTestEnrollmentChangedListener listener,
                       ApptimizeTestInfo info) {
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        listener.onEnrolledInTest(info);
    }
}
