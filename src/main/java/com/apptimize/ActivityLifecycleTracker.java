/*
 * Hooks Activity lifecycle methods through HookRegistry and fans each lifecycle notification out
 * to registered listeners. The constructor registers four hooks on Activity methods whose names
 * come from methodNames, but only when HookRegistry reports it is running. onActivity adds two
 * more hooks, one looked up on the concrete activity class. The notify methods are called with an
 * Activity and pass it to every listener in order. dispatchEvent forwards events to a
 * ClassLoaderHolder, which exists only when setup ran.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker implements TrackerHost {

    /**
     * Stays null when the constructor returns early, so dispatchEvent then drops every event.
     */
    private ClassLoaderHolder delegate;
    /**
     * Copy-on-write list: each notify loop iterates a snapshot, so a listener added during
     * dispatch is first called on the next event.
     */
    private List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<ActivityLifecycleListener>();

    static final String tag;
    // Non-zero stops listener dispatch after the first listener.
    public static int stopDispatch;
    /**
     * Holds one log message (index 0), two error messages (indices 2 and 6) and six Activity
     * method names used for hook lookup.
     */
    private static final String[] methodNames;

    static {
        methodNames = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
        };
        tag = ActivityLifecycleTracker.class.getSimpleName();
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        int i = 0;
        while (i < chars.length) {
            chars[i] = (char) (chars[i] ^ keyAt(i));
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * Picks the key by index modulo 5, so index 7 uses the same key as index 2, namely 82.
     */
    private static int keyAt(int index) {
        switch (index % 5) {
            case 0: return 82;
            case 1: return 10;
            case 2: return 82;
            case 3: return 93;
            default: return 51;
        }
    }

    public ActivityLifecycleTracker(ClassLoader cl) {
        // Without a running registry nothing is hooked and delegate stays null.
        if (!HookRegistry.isRunning()) {
            Logger.info(tag, String.format(methodNames[0]));
            return;
        }
        // Hooks are registered before delegate is assigned.
        registerCallbacks();
        delegate = new ClassLoaderHolder(cl);
    }

    private void registerCallbacks() {
        // One try covers all four lookups, so a missing method skips its own registration and
        // every one after it.
        try {
            HookRegistry.registerOnce(ViewUtils.findMethod(Activity.class, methodNames[5], new Class<?>[0]), new FirstActivityHook(this));
            HookRegistry.registerOnce(ViewUtils.findMethod(Activity.class, methodNames[4], new Class<?>[0]), new SecondActivityHook(this));
            HookRegistry.registerOnce(ViewUtils.findMethod(Activity.class, methodNames[3], new Class<?>[0]), new ThirdActivityHook(this));
            HookRegistry.registerOnce(ViewUtils.findMethod(Activity.class, methodNames[1], new Class<?>[0]), new FourthActivityHook(this));
        } catch (NoSuchMethodException e) {
            Logger.error(tag, methodNames[2], e);
        }
    }

    @Override
    public void onActivity(Activity activity) {
        try {
            // This lookup uses the runtime class of the activity, while the next one uses Activity
            // itself with a Bundle parameter.
            HookRegistry.registerOnce(ViewUtils.findMethod(activity.getClass(), methodNames[8], new Class<?>[0]), new ActivitySubclassHook(this));
            HookRegistry.registerOnce(ViewUtils.findMethod(Activity.class, methodNames[7], Bundle.class), new ActivityBundleHook(this));
        } catch (NoSuchMethodException e) {
            Logger.error(tag, methodNames[6], e);
        }
    }

    @Override
    public void addListener(ActivityLifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void dispatchEvent(Event event) {
        if (delegate != null) {
            delegate.dispatch(event);
        }
    }

    final void notifyCreated(Activity activity) {
        // stopDispatch is read once before the loop, so changing it while listeners run has no
        // effect on this pass.
        int i = ActivityLifecycleTracker.stopDispatch;
        for (ActivityLifecycleListener l : listeners) {
            l.onActivityCreated(activity);
            if (i != 0) break;
        }
    }

    final void notifyPaused(Activity activity) {
        int i = ActivityLifecycleTracker.stopDispatch;
        for (ActivityLifecycleListener l : listeners) {
            l.onActivityPaused(activity);
            if (i != 0) break;
        }
    }

    final void notifyStarted(Activity activity) {
        int i = ActivityLifecycleTracker.stopDispatch;
        for (ActivityLifecycleListener l : listeners) {
            l.onActivityStarted(activity);
            if (i != 0) break;
        }
    }

    final void notifyStopped(Activity activity) {
        int i = ActivityLifecycleTracker.stopDispatch;
        for (ActivityLifecycleListener l : listeners) {
            l.onActivityStopped(activity);
            if (i != 0) break;
        }
    }

    final void notifyDestroyed(Activity activity) {
        int i = ActivityLifecycleTracker.stopDispatch;
        for (ActivityLifecycleListener l : listeners) {
            l.onActivityDestroyed(activity);
            if (i != 0) break;
        }
    }

    final void notifyResumed(Activity activity) {
        int i = ActivityLifecycleTracker.stopDispatch;
        for (ActivityLifecycleListener l : listeners) {
            l.onActivityResumed(activity);
            if (i != 0) break;
        }
    }
}
