package com.apptimize;

/**
 * Visits each node with two visitors; the walk goes below a node unless both claim it.
 */
class CompositeVisitor implements Visitor {
    private final Visitor first;
    private final Visitor second;

    CompositeVisitor(Visitor first, Visitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean visitExperimentRun(ExperimentRun value) {
        return first.visitExperimentRun(value) & second.visitExperimentRun(value);
    }

    @Override
    public boolean visitExperimentGroup(ExperimentGroup value) {
        return first.visitExperimentGroup(value) & second.visitExperimentGroup(value);
    }

    @Override
    public boolean visitExperiment(Experiment value) {
        return first.visitExperiment(value) & second.visitExperiment(value);
    }

    @Override
    public boolean visitTestRecord(TestRecord value) {
        return first.visitTestRecord(value) & second.visitTestRecord(value);
    }

    @Override
    public boolean visitUserConfig(UserConfig value) {
        return first.visitUserConfig(value) & second.visitUserConfig(value);
    }

    @Override
    public boolean visitNodeElement(NodeElement value) {
        return first.visitNodeElement(value) & second.visitNodeElement(value);
    }

    @Override
    public boolean visitEntryElement(EntryElement value) {
        return first.visitEntryElement(value) & second.visitEntryElement(value);
    }

    @Override
    public boolean visitItemElement(ItemElement value) {
        return first.visitItemElement(value) & second.visitItemElement(value);
    }
}
