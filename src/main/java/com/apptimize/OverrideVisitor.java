/*
 * Walks the config tree and remembers the latest group and experiment it has seen. At each test
 * record it copies into the caller's maps every entry variant whose variable is among that group's
 * values. This needs the walk to visit a group and its experiment before their records, and the
 * maps passed in are filled in place.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Collects the values of groups that have a winner: each record's variable whose value is one of the group's
 * values becomes an override every user gets.
 */
class OverrideVisitor extends NoOpVisitor {
    /**
     * Maps a variable key to its override value; a later entry for the same key replaces an
     * earlier one.
     */
    private final Map<String, Variable> overrides;
    /**
     * Uses the same keys as overrides, each holding the timestamp of the record it came from.
     */
    private final Map<String, Long> runIds;
    private Experiment experiment;
    private List<Variable> groupValues;
    OverrideFilter overrideFilter;
    TargetingFilter targetingFilter;

    OverrideVisitor(Map<String, Variable> overrides, Map<String, Long> runIds, List<ExperimentInfo> changes,
                    SettingsProvider settingsProvider) {
        this.overrides = overrides;
        this.runIds = runIds;
    }

    @Override
    public boolean visitExperimentGroup(ExperimentGroup value) {
        groupValues = value.getValues();
        return false;
    }

    @Override
    public boolean visitExperiment(Experiment value) {
        experiment = value;
        return false;
    }

    @Override
    public boolean visitTestRecord(TestRecord value) {
        // experiment and groupValues must already be set by earlier visits, or this throws
        // NullPointerException.
        for (Variant variant : experiment.variantsOf(value)) {
            if (variant instanceof EntryElement && groupValues.contains(((EntryElement) variant).variable)) {
                EntryElement entry = (EntryElement) variant;
                overrides.put(entry.key, entry.variable);
                runIds.put(entry.key, value.getPrimitiveTimestamp());
            }
        }
        return false;
    }
}
