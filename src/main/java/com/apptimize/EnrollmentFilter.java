/*
 * Accepts every record and notes its primitive timestamp; isEnrolled later reports whether a
 * record's timestamp was noted.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Last of a run's filters: the records that reach it are the ones the user is enrolled in.
 */
class EnrollmentFilter extends VisitorFilter {
    private final Set<Long> enrolled = new HashSet<Long>();

    @Override
    boolean acceptsSubject(TestRecord record) {
        // Records are told apart only by this timestamp, so two with the same value count as one.
        enrolled.add(record.getPrimitiveTimestamp());
        return true;
    }

    boolean isEnrolled(TestRecord record) {
        return enrolled.contains(record.getPrimitiveTimestamp());
    }
}
