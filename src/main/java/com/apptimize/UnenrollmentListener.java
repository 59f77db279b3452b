/*
 * Two callbacks per test record: leaving, with the reason, and joining.
 */
package com.apptimize;

/**
 * Hears which test records a user leaves, and why, and which ones the user joins.
 */
interface UnenrollmentListener {
    void onUnenrolled(TestRecord record, Apptimize.UnenrollmentReason reason);

    void onEnrolled(TestRecord record);
}
