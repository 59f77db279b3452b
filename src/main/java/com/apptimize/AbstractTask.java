/*
 * Gives every SDK task a common Runnable base. Subclasses supply run(). getDescription defaults to
 * the runtime class's simple name, so a subclass is named in traces without overriding it.
 */
package com.apptimize;

/**
 * Base of the SDK's tasks: a {@link Runnable} that the dispatcher, handlers and listeners run.
 */
abstract class AbstractTask implements Runnable {
    static boolean active;
    static boolean debugMode;
    static boolean enabled;
    static boolean flag;
    static boolean flowSwitch;
    static boolean ready;
    static boolean shortCircuitToggle;
    static boolean toggle;
    static boolean trace;

    // How traces name this task.
    String getDescription() {
        return getClass().getSimpleName();
    }
}
