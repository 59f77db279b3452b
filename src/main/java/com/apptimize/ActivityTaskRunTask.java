/*
 * Runs one NamedComponent against the activity it was queued for, and adds a trace entry around
 * the call while a Tracer is active.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTaskRunTask extends AbstractTask {

    final ActivityDispatcher dispatcher;
    final Activity expectedActivity;
    final NamedComponent taskToRun;

    ActivityTaskRunTask(ActivityDispatcher activityTaskDispatcher, NamedComponent namedComponent, Activity activity) {
        dispatcher = activityTaskDispatcher;
        taskToRun = namedComponent;
        expectedActivity = activity;
    }

    @Override
    public void run() {
        try {
            if(Tracer.current!=null) {
                Tracer.current.traceValue(taskToRun);
            }
            taskToRun.run(expectedActivity);
        } finally {
            if(Tracer.current!=null) {
                Tracer.current.popTrace();
            }
        }
    }
}
