/*
 * Defers a call to ContextHelper.processBatch for one URI and batch number until an executor runs
 * the task.
 */
package com.apptimize;

import java.net.URI;

class BatchRetryTask extends AbstractTask {
    final URI uri;
    final int batchNumber;
    final ContextHelper helper;


    BatchRetryTask(ContextHelper helper, URI uri, int batchNumber) {
        this.helper = helper;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        helper.processBatch(uri, batchNumber);
    }
}
