/*
 * Enrolls the user in the owner's variant id through the shared manager's data store; with no
 * manager set, it does nothing.
 */
package com.apptimize;

/**
 * Forces the user into a variant, by its id.
 */
final class VariantTask extends AbstractTask {
    private final ForVariantTask owner;

    VariantTask(ForVariantTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ApptimizeManager manager = Apptimize.instance;
        if (manager != null) {
            manager.getDataStore().enroll(owner.variantId);
        }
    }
}
