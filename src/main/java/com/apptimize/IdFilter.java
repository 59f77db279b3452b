/*
 * A visitor filter that remembers, for the experiment being visited, which record's primitive
 * timestamp is among the selected ids, then lets only that record through.
 */
package com.apptimize;

import java.util.Set;

/**
 * Forces the variants whose ids were selected: in an experiment with a selected record, only that record passes.
 */
class IdFilter extends VisitorFilter {
    private final Set<Long> ids;
    private TestRecord forced;

    IdFilter(Set<Long> ids) {
        this.ids = ids;
    }

    @Override
    boolean acceptsExperiment(Experiment experiment) {
        // Reset for each experiment so one experiment's choice never carries into the next; when
        // several records match, the last one wins.
        forced = null;
        for (TestRecord record : experiment.getTestRecords()) {
            if (ids.contains(record.getPrimitiveTimestamp())) {
                forced = record;
            }
        }
        return true;
    }

    boolean isForced(TestRecord record) {
        return record == forced;
    }

    @Override
    boolean acceptsSubject(TestRecord record) {
        return forced == null || isForced(record);
    }
}
