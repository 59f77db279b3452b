/*
 * Declares one visit method per node type of the config tree, so each kind of node reaches its own
 * method with its own type rather than a shared base.
 */
package com.apptimize;

/**
 * Visits the nodes of the experiment config tree. A visit that returns true claims the node: the walk
 * doesn't go below it.
 */
interface Visitor {
    boolean visitExperimentRun(ExperimentRun value);

    boolean visitExperimentGroup(ExperimentGroup value);

    boolean visitExperiment(Experiment value);

    boolean visitTestRecord(TestRecord value);

    boolean visitUserConfig(UserConfig value);

    boolean visitNodeElement(NodeElement value);

    boolean visitEntryElement(EntryElement value);

    boolean visitItemElement(ItemElement value);
}
