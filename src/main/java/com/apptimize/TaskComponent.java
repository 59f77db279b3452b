/*
 * Adapts an AbstractTask to a NamedComponent: the component's name is the task's description, and
 * run just runs the task.
 */
package com.apptimize;

import android.app.Activity;

/**
 * A task run against whichever activity is active.
 */
final class TaskComponent extends NamedComponent {
    private final AbstractTask task;

    TaskComponent(ActivityDispatcher dispatcher, AbstractTask task) {
        this.task = task;
        this.name = task.getDescription();
    }

    @Override
    public void run(Activity activity) {
        task.run();
    }
}
