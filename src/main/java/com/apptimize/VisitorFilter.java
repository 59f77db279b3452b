package com.apptimize;

/**
 * Decides which nodes of the config tree a filtered walk goes into; every node passes unless a filter
 * says otherwise.
 */
abstract class VisitorFilter {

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
