/*
 * Routes tasks to the foreground Activity on whichever thread is dispatching them. onResume and
 * onPause keep the ActivityQueue up to date. runWithActivity runs a component at once when called
 * from inside a dispatch on the same thread; otherwise it queues the component and posts an
 * ActivityCheckTask to the current activity's UI thread. switchActivity, which other classes reach
 * through switchActivityFor, drains the queued components for one activity. uiThread and
 * dispatching are shared state: they are saved and restored around each run, so nested calls leave
 * the outer values intact, and the assert methods check them.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Runs tasks against the current Activity on the dispatching thread.
 */
public class ActivityDispatcher {
    /**
     * Used both as the log tag and as the name passed to TaskExecutor.run.
     */
    static final String TAG = ActivityDispatcher.class.getSimpleName();
    /**
     * Holds the current activity and the components queued for it; it receives this dispatcher at
     * construction.
     */
    private final ActivityQueue activityTracker = new ActivityQueue(this);
    /**
     * Tasks from runWhenActive and enqueue go through this executor, built with Threads.SERIAL,
     * and never run on the caller's thread.
     */
    private final TaskExecutor queue = new TaskExecutor(Threads.SERIAL);

    /**
     * The thread inside runGuarded or switchActivity, or null outside any dispatch.
     * runWithActivity and assertMainThread compare the calling thread against it.
     */
    Thread uiThread = null;
    /**
     * Set only while runGuarded or switchActivity is running a body; assertActive and
     * runWithActivity's inline path depend on it.
     */
    private boolean dispatching = false;

    /**
     * Holds the activity being drained during switchActivity and is restored to its previous value
     * afterwards.
     */
    private Activity currentActivity = null;

    /**
     * After recording the resumed activity, posts a check so that components queued while no
     * activity was current get drained.
     */
    public void onResume(Activity activity){
        activityTracker.onResume(activity);
        runOnUi();
    }

    /**
     * Only updates the tracker; it posts nothing and leaves queued components in place.
     */
    public void onPause(Activity activity){
        activityTracker.onPause(activity);
    }

    public void runOnView(View v, AbstractTask task){
        // On the main thread the task runs at once under the dispatch guard. When FlowGuard.level
        // is non-zero it is also posted to the view afterwards.
        if(MainThreadPoster.isMainThread()) {
            runGuarded(task);
            if (FlowGuard.level == 0) {
                return;
            }
        }
        // Off the main thread, the task is posted to the view's message queue inside a GuardedTask
        // that holds this dispatcher.
        v.post(wrap(task));
    }
    private AbstractTask wrap(AbstractTask task){
        return new GuardedTask(this, task);
    }

    /**
     * Synchronized on this dispatcher. The previous thread and flag are saved, so a call nested
     * inside switchActivity still leaves dispatching true on return, and the finally block
     * restores them even if the task throws.
     */
    public synchronized void runGuarded(AbstractTask task) {
        Thread prev = uiThread;
        uiThread = Thread.currentThread();
        boolean prevDisp = dispatching;
        dispatching = true;
        try {
            TaskExecutor.run(TAG, task);
        } finally {
            uiThread = prev;
            dispatching = prevDisp;
        }
    }

    public void runWhenActive(AbstractTask task){
        // Wrapping the task in ActiveDispatchTask defers it to the serial executor instead of
        // running it on the caller's thread.
        enqueue(new ActiveDispatchTask(this, task));
    }

    public void runNow(AbstractTask task){
        // Adapts a plain task to a component so it follows the same inline-or-queue rules as
        // runWithActivity.
        runWithActivity(new TaskComponent(this, task));
    }

    public void runWithActivity(NamedComponent tracker){
        // True only when called from inside runGuarded or switchActivity on the same thread. Only
        // then can the component see the current activity synchronously.
        if(dispatching && uiThread == Thread.currentThread()){
            try {
                if (Tracer.current != null)
                    Tracer.current.traceValue(tracker);
                // The trace is pushed before the run, and the finally block pops it even when the
                // component throws.
                tracker.run(activityTracker.getCurrentActivity());
            } finally {
                if (Tracer.current != null)
                    Tracer.current.popTrace();
            }
            // When FlowGuard.level is zero the inline run is final; otherwise the component is
            // also queued below.
            if (FlowGuard.level == 0) {
                return;
            }
        }
        // The queued path: the component is added for later, then a check is posted so it runs on
        // the activity's UI thread.
        activityTracker.add(tracker);
        runOnUi();
    }

    private void runOnUi(){
        Activity target = activityTracker.getCurrentActivity();
        // With no current activity nothing is posted and only a warning is logged; a later
        // onResume posts the check again.
        if(target == null){
            Logger.warn(TAG, strings[1]);
        } else {
            // The task captures target, so switchActivity can tell whether the current activity
            // changed before the post ran.
            target.runOnUiThread(new ActivityCheckTask(this, target));
        }
    }

    /**
     * Synchronized. It does nothing but log when the given activity is no longer current.
     * Otherwise it marks this thread as dispatching, so components that call runWithActivity
     * during the drain run inline.
     */
    private synchronized void switchActivity(Activity activity) {
        // Read once on entry. When it is zero the loop continues until next returns null; when it
        // is non-zero at most one component runs.
        int level = FlowGuard.level;
        if(activityTracker.getCurrentActivity() != activity){
            Logger.info(TAG, strings[0]);
            return;
        }
        Thread prev = uiThread;
        uiThread = Thread.currentThread();
        boolean prevDisp = dispatching;
        dispatching = true;
        Activity prevActivity = currentActivity;
        currentActivity = activity;
        try {
            NamedComponent c = activityTracker.next(activity);
            do {
                if (c == null) {
                    return;
                }
                TaskExecutor.run(TAG, new ActivityTaskRunTask(this, c, activity));
                // Fetched again after each run, so the loop reflects any change the previous
                // component made to the queue.
                c = activityTracker.next(activity);
            } while (level == 0);
        } finally {
            uiThread = prev;
            dispatching = prevDisp;
            currentActivity = prevActivity;
        }
    }

    public void enqueue(AbstractTask task) {
        queue.execute(task);
    }

    public void assertMainThread(){
        // Skipped entirely when Config.checksEnabled is off. When checks are on, it compares the
        // caller with uiThread rather than the Android main thread, so it throws outside any
        // dispatch, where uiThread is null.
        if(!Config.checksEnabled) return;
        if(uiThread != Thread.currentThread()){
            Logger.error(TAG, strings[7]);
            throw new IllegalStateException(strings[6]);
        }
    }

    public void assertActivity(Activity testActivity){
        // Identity comparison that Config.checksEnabled does not gate, so it always throws on a
        // mismatch.
        if(activityTracker.getCurrentActivity() != testActivity){
            Logger.error(TAG, strings[4]);
            throw new IllegalStateException(strings[5]);
        }
    }

    public void assertActive() {
        // The thread check may be disabled by config, but the dispatching check below always
        // applies.
        assertMainThread();
        if(!dispatching){
            Logger.error(TAG, strings[2]);
            throw new IllegalStateException(strings[3]);
        }
    }

    // Gives other classes of this package access to the private switchActivity.
    static void switchActivityFor(ActivityDispatcher dispatcher, Activity activity) {
        dispatcher.switchActivity(activity);
    }

    // Encoded string constants, decoded once when the class is loaded.
    private static final String[] strings;

    static {
        // Fills eight slots in order. The default branch, reached first with step -1, stores slot
        // 0 and then slot 1 is next; case k stores slot k+1. The array is published to strings
        // only after case 6 stores slot 7.
        String[] decoded = new String[8];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        outer: while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // Each character is XORed with one of five keys chosen by its position modulo 5. For
            // example, position 7 uses the key from case 2, since 7 % 5 = 2.
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int index = pos;
                    while (true) {
                        char ch = work[index];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 12;
                                break;
                            case 1:
                                key = 74;
                                break;
                            case 2:
                                key = 10;
                                break;
                            case 3:
                                key = 114;
                                break;
                            default:
                                key = 23;
                                break;
                        }
                        work[index] = (char) (ch ^ key);
                        pos++;
                        // When limit is non-zero, exactly one character is transformed per pass
                        // before the completion check runs.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        index = limit;
                    }
                    state = 1;
                    continue;
                }
                // Once pos reaches limit the whole buffer has been transformed, and the interned
                // result goes into the current slot.
                if (limit <= pos) {
                    String result = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[slot] = result;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            target[slot] = result;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            target[slot] = result;
                            target = decoded;
                            slot = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            target[slot] = result;
                            target = decoded;
                            slot = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            target[slot] = result;
                            target = decoded;
                            slot = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            target[slot] = result;
                            target = decoded;
                            slot = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        case 6:
                            target[slot] = result;
                            strings = decoded;
                            break outer;
                        default:
                            target[slot] = result;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                // Not finished yet, so the loop goes back to transform the next character.
                state = 0;
            }
        }
    }
}
