/*
 * Forwards each enrollment and unenrollment the listener hears straight to the core, unchanged.
 */
package com.apptimize;

/**
 * Hands the enrollment changes between two experiment states to the core, which tells the app.
 */
class SnapshotChangeHandler implements UnenrollmentListener {
    private final ApptimizeCore core;

    SnapshotChangeHandler(ApptimizeCore core) {
        this.core = core;
    }

    @Override
    public void onUnenrolled(TestRecord record, Apptimize.UnenrollmentReason reason) {
        core.notifyUnenrolled(record, reason);
    }

    @Override
    public void onEnrolled(TestRecord record) {
        core.notifyEnrolled(record);
    }
}
