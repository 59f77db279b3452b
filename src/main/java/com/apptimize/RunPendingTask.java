package com.apptimize;

/**
 * Lets the owning dispatcher drain its jobs.
 */
class RunPendingTask extends AbstractTask {
    final EventDispatcher owner;

    RunPendingTask(EventDispatcher dispatcher) {
        this.owner = dispatcher;
    }

    @Override
    public void run() {
        this.owner.drainJobs();
    }
}
