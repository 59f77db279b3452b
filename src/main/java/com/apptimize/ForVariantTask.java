/*
 * Holds a variant id and passes itself to EventDispatcher.runSync wrapped in a VariantTask.
 */
package com.apptimize;

final class ForVariantTask extends AbstractTask {
    final Long variantId;

    ForVariantTask(Long variantId) {
        this.variantId = variantId;
    }

    public void run() {
        EventDispatcher.runSync(new VariantTask(this));
    }
}
