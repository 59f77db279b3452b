/*
 * A visitor that adds the label of every test record it is shown to a set, so each label is kept
 * once.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the names of the experiments whose records a filtered walk reaches.
 */
class NameCollector extends NoOpVisitor {
    IdFilter idFilter;
    TargetingFilter targetingFilter;
    /**
     * A HashSet, so the collected names come out in no particular order.
     */
    final Set<String> names = new HashSet<String>();

    @Override
    public boolean visitTestRecord(TestRecord value) {
        names.add(value.getLabel());
        return false;
    }
}
