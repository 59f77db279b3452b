/*
 * Accepts a test record only when runVisitor chose it for the current experiment; runVisitor has
 * to be set before any record is checked.
 */
package com.apptimize;

/**
 * Takes only the record the run's walk chose for the user in each experiment.
 */
class RestrictionFilter extends VisitorFilter {
    RunVisitor runVisitor;

    @Override
    boolean acceptsSubject(TestRecord record) {
        return runVisitor.isChosen(record);
    }
}
