package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads a boolean value through the event dispatcher and returns the stored result.
 */
final class BooleanVariableTask extends SignatureSource<Boolean> {
    final String name;
    final ApptimizeOptions options;

    BooleanVariableTask(String name, ApptimizeOptions options) {
        this.name = name;
        this.options = options;
    }

    @Override
    public Boolean compute() {
        final AtomicBoolean result = new AtomicBoolean(false);
        final AbstractTask obtainValue = new BooleanValueReader(this, result);
        EventDispatcher.runSync(obtainValue);
        return result.get();
    }
}
