package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Visitor that finds the test record with a given variant id.
 */
class VariantFinder extends NoOpVisitor {
    final ExperimentRun expectedExperimentRun;
    final long expectedVariant;
    final AtomicReference result;

    /**
     * @param expectedExperimentRun  The experiment run this finder belongs to.
     * @param expectedVariant  The variant id to look for.
     * @param result  Receives the matching record.
     */
    VariantFinder(ExperimentRun expectedExperimentRun, long expectedVariant, AtomicReference result) {
        this.expectedExperimentRun = expectedExperimentRun;
        this.expectedVariant = expectedVariant;
        this.result = result;
    }

    @Override
    public boolean visitTestRecord(TestRecord actualTestRecord) {
        if (actualTestRecord.getPrimitiveTimestamp() == expectedVariant) {
            result.set(actualTestRecord);
            return true;
        }
        return false;
    }
}
