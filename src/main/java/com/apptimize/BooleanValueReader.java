/*
 * A task that reads a feature flag by name into a shared AtomicBoolean. It asks the manager for a
 * boolean variable with default false.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads a boolean variable, a feature flag, into the task's result; off when the SDK isn't set up.
 */
final class BooleanValueReader extends AbstractTask {
    private final BooleanVariableTask owner;
    private final AtomicBoolean result;

    BooleanValueReader(BooleanVariableTask owner, AtomicBoolean result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        // The instance is read once into a local, so the null check and the call both use the same
        // manager.
        ApptimizeManager manager = Apptimize.instance;
        // Without a manager, result keeps whatever value the caller gave it.
        if (manager != null) {
            result.set(manager.getVariableValue(ApptimizeVar.createBoolean(owner.name, false)));
        }
    }
}
