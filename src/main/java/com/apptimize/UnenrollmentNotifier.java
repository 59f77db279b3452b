/*
 * A task holding a listener, a test's info and a reason; run passes the info and the reason to
 * onUnenrolledInTest on whatever thread runs the task.
 */
package com.apptimize;

/**
 * Tells the app's listener that the user left a test, and why.
 */
class UnenrollmentNotifier extends AbstractTask {
    private final Apptimize.OnTestEnrollmentChangedListener listener;
    private final ApptimizeTestInfo info;
    private final Apptimize.UnenrollmentReason reason;

    UnenrollmentNotifier(ApptimizeCore core, Apptimize.OnTestEnrollmentChangedListener listener,
                         ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
        this.listener = listener;
        this.info = info;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onUnenrolledInTest(info, reason);
    }
}
