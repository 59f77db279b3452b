/*
 * An immutable snapshot of one enrollment, built only inside the SDK through its package-private
 * constructor. A few facts have public getters, but toString prints every field, including the
 * variant code, expiry, phase, cycle, participation time and count, user id and app key.
 */
package com.apptimize;

import java.util.Date;

/**
 * What an app learns about a test the user is enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final long enrolledVariantId;
    private final String enrolledVariantCode;
    private final String enrolledVariantName;
    private final long testId;
    private final Date testExpires;
    /**
     * The time of participation is kept apart from participatedInTest; toString prints the two
     * side by side, as "participated true at" followed by the date.
     */
    private final Date participated;
    private final boolean participatedInTest;
    private final long phase;
    private final long cycle;
    private final int participations;
    private final String userId;
    private final String appKey;

    ApptimizeTestInfo(String testName, long enrolledVariantId, String enrolledVariantCode, String enrolledVariantName,
                      long testId, Date testExpires, Date participated, boolean participatedInTest, long phase,
                      long cycle, int participations, String userId, String appKey) {
        this.testName = testName;
        this.enrolledVariantId = enrolledVariantId;
        this.enrolledVariantCode = enrolledVariantCode;
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.testExpires = testExpires;
        this.participated = participated;
        this.participatedInTest = participatedInTest;
        this.phase = phase;
        this.cycle = cycle;
        this.participations = participations;
        this.userId = userId;
        this.appKey = appKey;
    }

    public String getTestName() {
        return testName;
    }

    public long getEnrolledVariantId() {
        return enrolledVariantId;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public long getTestId() {
        return testId;
    }

    /**
     * Returns the stored flag as given. It is not derived from the participation date or the
     * participation count.
     */
    public boolean userHasParticipated() {
        return participatedInTest;
    }

    @Override
    public String toString() {
        // A Date prints through its own toString, and a null field prints as "null". For example:
        // "Checkout (42): variant B (7, b), phase 1, cycle 2, participated false at null, 0
        // participations, expires ..., user u1, app k".
        return testName + " (" + testId + "): variant " + enrolledVariantName + " (" + enrolledVariantId + ", "
                + enrolledVariantCode + "), phase " + phase + ", cycle " + cycle + ", participated "
                + participatedInTest + " at " + participated + ", " + participations + " participations, expires "
                + testExpires + ", user " + userId + ", app " + appKey;
    }
}
