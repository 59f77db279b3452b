/*
 * Runs an integer lookup synchronously on the event dispatcher: compute seeds an AtomicInteger
 * with defaultValue, hands it to an IntegerValueReader, and returns whatever value the reader left
 * in it once runSync returns.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads an integer value through the event dispatcher, starting from the default value.
 */
final class IntegerVariableTask extends SignatureSource<Integer> {
    final int defaultValue;
    final String varName;
    final ApptimizeOptions options;

    IntegerVariableTask(int defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Integer compute() {
        final AtomicInteger result = new AtomicInteger(defaultValue);
        final AbstractTask obtainValue = new IntegerValueReader(this, result);
        EventDispatcher.runSync(obtainValue);
        return result.get();
    }
}
