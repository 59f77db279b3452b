/*
 * Fills collections its caller passes in, so the results live there, not in the visitor.
 * visitExperiment remembers the current experiment, and visitTestRecord relies on the walk
 * reaching an experiment before its records. enrollmentFilter must be set before the walk.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects what the user's enrolled records give: their ids, a results entry for each (the stored one when
 * there is one), their variables with the record each came from, and their visual changes.
 */
class ConfigVisitor extends NoOpVisitor {
    private final Map<Long, ExperimentState> stored;
    private final Map<Long, ExperimentState> visited;
    private final Set<Long> enrolledIds;
    private final Map<String, Variable> variables;
    private final Map<String, Long> runIds;
    private Experiment experiment;
    private final List<ExperimentInfo> changes;
    EnrollmentFilter enrollmentFilter;
    ConditionFilter conditionFilter;

    ConfigVisitor(Map<Long, ExperimentState> stored, Map<Long, ExperimentState> visited, Set<Long> enrolledIds,
                  Map<String, Variable> variables, Map<String, Long> runIds, List<ExperimentInfo> changes,
                  SettingsProvider settingsProvider) {
        this.stored = stored;
        this.visited = visited;
        this.enrolledIds = enrolledIds;
        this.variables = variables;
        this.runIds = runIds;
        this.changes = changes;
    }

    @Override
    public boolean visitExperiment(Experiment value) {
        experiment = value;
        return false;
    }

    @Override
    public boolean visitTestRecord(TestRecord value) {
        // A record the filter rejects leaves every collection untouched.
        if (!enrollmentFilter.isEnrolled(value)) {
            return false;
        }
        long id = value.getPrimitiveTimestamp();
        enrolledIds.add(id);
        ExperimentState state = stored.get(id);
        // A stored state is reused, so earlier results for this id carry over. Only an unseen id
        // gets a fresh ExperimentState.
        visited.put(id, state != null ? state : new ExperimentState(id, value.getLabel()));
        for (Variant variant : experiment.variantsOf(value)) {
            if (variant instanceof EntryElement) {
                EntryElement entry = (EntryElement) variant;
                // variables and runIds are written as a pair, so when two records set one key, the
                // later record wins in both and they stay in step.
                variables.put(entry.key, entry.variable);
                runIds.put(entry.key, id);
            } else if (variant instanceof NodeElement) {
                // Variants of any other kind are skipped.
                changes.add(((NodeElement) variant).info);
            }
        }
        return false;
    }
}
