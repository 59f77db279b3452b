/*
 * Base for filters over the config tree: every accepts method returns true, so a subclass
 * overrides only the levels it narrows.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Decides which nodes of the config tree a filtered walk goes into; every node passes unless a filter
 * says otherwise.
 */
abstract class VisitorFilter {
    /**
     * Copy-on-write, so callbacks can be added while another thread iterates the list.
     */
    final List<NodeCallback> callbacks = new CopyOnWriteArrayList<NodeCallback>();

    VisitorFilter() {
    }

    VisitorFilter(Visitor visitor) {
    }

    boolean acceptsConfig(UserConfig userConfig) {
        return true;
    }

    boolean acceptsGroup(ExperimentGroup group) {
        return true;
    }

    boolean acceptsExperiment(Experiment experiment) {
        return true;
    }

    boolean acceptsSubject(TestRecord record) {
        return true;
    }
}
