/*
 * Runs the TaskRunner's ten checks in a fixed order, from startup through network, and bumps the
 * static run counter only when tracing is on.
 */
package com.apptimize;

class RunAllChecksTask extends AbstractTask {
    final TaskRunner owner;

    RunAllChecksTask(TaskRunner runner) {
        owner = runner;
    }

    @Override
    public void run() {
        // The counter is read before the checks and written back after, one higher, only when
        // trace is set.
        int runCount = TaskRunner.runCount;
        owner.checkStartup();
        owner.checkConfig();
        owner.checkSession();
        owner.checkUser();
        owner.checkExperiments();
        owner.checkVariants();
        owner.checkEvents();
        owner.checkMetrics();
        owner.checkCache();
        owner.checkNetwork();
        if (AbstractTask.trace){
            runCount++;
            TaskRunner.runCount = runCount;
        }
    }
}
