/*
 * Wraps a visitor and asks its filters before visits to groups, experiments, records and user
 * configs. A rejection returns true, which tells the caller's accept to skip that node's children,
 * and the wrapped visitor never hears of that node. Runs, node elements, entry elements and item
 * elements pass straight through. Filters are asked in the order they were added.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the config tree with another visitor, pruning every node a filter rejects.
 */
class FilteredVisitor implements Visitor {
    private final Visitor visitor;
    /**
     * Mutable and package-visible; addFilter appends to it and returns this, so calls can be
     * chained.
     */
    final List<VisitorFilter> filters = new ArrayList<VisitorFilter>();

    FilteredVisitor(Visitor visitor) {
        this.visitor = visitor;
    }

    FilteredVisitor addFilter(VisitorFilter filter) {
        filters.add(filter);
        return this;
    }

    // Whether every filter but the ones named takes the record.
    boolean passes(TestRecord record, List<VisitorFilter> except) {
        for (VisitorFilter filter : filters) {
            // A record passes only if every filter not named in except accepts it; with no filters
            // at all, every record passes.
            if (!except.contains(filter) && !filter.acceptsSubject(record)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean visitExperimentRun(ExperimentRun value) {
        return visitor.visitExperimentRun(value);
    }

    @Override
    public boolean visitExperimentGroup(ExperimentGroup value) {
        for (VisitorFilter filter : filters) {
            if (!filter.acceptsGroup(value)) {
                // The first filter that rejects ends the check, and later filters are not asked.
                return true;
            }
        }
        return visitor.visitExperimentGroup(value);
    }

    @Override
    public boolean visitExperiment(Experiment value) {
        for (VisitorFilter filter : filters) {
            if (!filter.acceptsExperiment(value)) {
                return true;
            }
        }
        return visitor.visitExperiment(value);
    }

    @Override
    public boolean visitTestRecord(TestRecord value) {
        // Short-circuits: when a filter rejects the record, the wrapped visitor is never called
        // and true prunes the record.
        return !passes(value, new ArrayList<VisitorFilter>()) || visitor.visitTestRecord(value);
    }

    @Override
    public boolean visitUserConfig(UserConfig value) {
        for (VisitorFilter filter : filters) {
            if (!filter.acceptsConfig(value)) {
                return true;
            }
        }
        return visitor.visitUserConfig(value);
    }

    @Override
    public boolean visitNodeElement(NodeElement value) {
        return visitor.visitNodeElement(value);
    }

    @Override
    public boolean visitEntryElement(EntryElement value) {
        return visitor.visitEntryElement(value);
    }

    @Override
    public boolean visitItemElement(ItemElement value) {
        return visitor.visitItemElement(value);
    }
}
