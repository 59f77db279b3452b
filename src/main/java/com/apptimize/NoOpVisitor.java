/*
 * Visitor whose every visit method does nothing and returns false, so subclasses override only the
 * element kinds they care about; VariantFinder, for instance, overrides only visitTestRecord and
 * returns true once it finds a match.
 */
package com.apptimize;

public class NoOpVisitor implements Visitor {

    @Override
    public boolean visitTestRecord(TestRecord value) {
        return false;
    }

    @Override
    public boolean visitExperimentRun(ExperimentRun value) {
        return false;
    }

    @Override
    public boolean visitExperimentGroup(ExperimentGroup value) {
        return false;
    }

    @Override
    public boolean visitExperiment(Experiment value) {
        return false;
    }

    @Override
    public boolean visitUserConfig(UserConfig value) {
        return false;
    }

    @Override
    public boolean visitNodeElement(NodeElement value) {
        return false;
    }

    @Override
    public boolean visitEntryElement(EntryElement value) {
        return false;
    }

    @Override
    public boolean visitItemElement(ItemElement value) {
        return false;
    }

}
