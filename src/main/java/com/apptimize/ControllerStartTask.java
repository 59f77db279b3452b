/*
 * Deferred start: when run, it calls start on the ContextHelper it was built with.
 */
package com.apptimize;

class ControllerStartTask extends AbstractTask {

    final ContextHelper helper;

    ControllerStartTask(ContextHelper contextHelper) {
        helper = contextHelper;
    }

    @Override
    public void run() {
        helper.start();
    }
}
