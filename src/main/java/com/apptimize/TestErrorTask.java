package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Looks up a RuntimeException for the given test through the event dispatcher.
 * The result may be null.
 */
final class TestErrorTask extends SignatureSource<RuntimeException> {
    final ApptimizeTest test;
    final String testName;
    final ApptimizeOptions options;

    TestErrorTask(ApptimizeTest test, String testName, ApptimizeOptions options) {
        this.test = test;
        this.testName = testName;
        this.options = options;
    }

    @Override
    public RuntimeException compute() {
        final AtomicReference<RuntimeException> result = new AtomicReference<RuntimeException>();
        final AbstractTask obtainValue = new TestErrorReader(this, result);
        EventDispatcher.runSync(obtainValue);
        return result.get();
    }
}
