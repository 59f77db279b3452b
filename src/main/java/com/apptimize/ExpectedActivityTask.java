/*
 * A task that, when run, asks ActivityDispatcher to switch to an activity, reading both the
 * dispatcher and the expected activity from the check it was given.
 */
package com.apptimize;

/**
 * Runs the dispatcher's waiting work on the activity it was meant for.
 */
final class ExpectedActivityTask extends AbstractTask {
    private final ActivityCheckTask check;

    ExpectedActivityTask(ActivityCheckTask check) {
        this.check = check;
    }

    @Override
    public void run() {
        ActivityDispatcher.switchActivityFor(check.dispatcher, check.expectedActivity);
    }
}
