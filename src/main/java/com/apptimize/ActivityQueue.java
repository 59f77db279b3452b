/*
 * Tracks the resumed activity through a weak reference, so this queue never keeps an activity
 * alive, and holds work in first-in, first-out order. Every method locks the instance, so resume,
 * pause and polling from different threads see one consistent state.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * The activity dispatcher's view of the app: the activity that is resumed, and the work waiting for one.
 */
final class ActivityQueue {
    private final Queue<NamedComponent> pending = new ArrayDeque<NamedComponent>();
    private WeakReference<Activity> current = new WeakReference<Activity>(null);

    ActivityQueue(ActivityDispatcher dispatcher) {
    }

    synchronized void onResume(Activity activity) {
        current = new WeakReference<Activity>(activity);
    }

    synchronized void onPause(Activity activity) {
        // Clears only while the paused activity is still the current one, so a late pause of an
        // older activity does not drop the activity resumed after it.
        if (current.get() == activity) {
            current = new WeakReference<Activity>(null);
        }
    }

    synchronized Activity getCurrentActivity() {
        return current.get();
    }

    synchronized void add(NamedComponent component) {
        pending.add(component);
    }

    // The next waiting work, while the activity is still the resumed one.
    synchronized NamedComponent next(Activity activity) {
        // Gives null and leaves the work queued when the activity is no longer current or has been
        // collected. For example, after A pauses and B resumes, next(A) gives null while next(B)
        // polls the head.
        return activity == current.get() ? pending.poll() : null;
    }
}
