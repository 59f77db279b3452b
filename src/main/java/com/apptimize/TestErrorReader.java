/*
 * Runs the owner's named test through the shared ApptimizeManager and stores the RuntimeException
 * it returns in the given reference for the caller to read. With no manager, only the baseline
 * runs and the reference is left unchanged.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs a code-block test, and keeps what its variant threw; the baseline runs when the SDK isn't set up.
 */
final class TestErrorReader extends AbstractTask {
    private final TestErrorTask owner;
    private final AtomicReference<RuntimeException> result;

    TestErrorReader(TestErrorTask owner, AtomicReference<RuntimeException> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void run() {
        ApptimizeManager manager = Apptimize.instance;
        if (manager == null) {
            owner.test.baseline();
            return;
        }
        result.set(manager.executeTest(owner.testName, owner.test));
    }
}
