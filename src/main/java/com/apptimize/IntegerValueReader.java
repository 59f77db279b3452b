/*
 * Looks up an integer variable on the shared manager and stores it in an AtomicInteger that the
 * caller also holds, so the caller can read the value after run.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads an integer variable into the task's result, which starts at the default.
 */
final class IntegerValueReader extends AbstractTask {
    private final IntegerVariableTask owner;
    private final AtomicInteger result;

    IntegerValueReader(IntegerVariableTask owner, AtomicInteger result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeManager manager = Apptimize.instance;
        // With no manager yet, the result keeps whatever value it already held.
        if (manager != null) {
            result.set(manager.getVariableValue(ApptimizeVar.createInteger(owner.varName, owner.defaultValue)));
        }
    }
}
