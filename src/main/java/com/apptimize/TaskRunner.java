/*
 * Declares ten abstract check steps, one per area, for subclasses to implement, plus a static
 * counter, runCount, shared by all of them.
 */
package com.apptimize;

/**
 * Runs the SDK's self-checks, one a part.
 */
abstract class TaskRunner {
    static int runCount;

    abstract void checkStartup();

    abstract void checkConfig();

    abstract void checkSession();

    abstract void checkUser();

    abstract void checkExperiments();

    abstract void checkVariants();

    abstract void checkEvents();

    abstract void checkMetrics();

    abstract void checkCache();

    abstract void checkNetwork();
}
