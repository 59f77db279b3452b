/*
 * Decides when the app as a whole enters the foreground or the background by counting started
 * activities, and tells registered ForegroundListeners. onActivityStarted and onActivityStopped
 * keep a weakly keyed set of started activities. The first start calls handleForeground. The last
 * stop calls handleBackground, which marks the state BACKGROUNDING and runs or schedules the timer
 * task. onForeground turns a still-pending BACKGROUNDING into BACKGROUND and sends onBackground.
 * The state is read and changed only under this object's monitor, while listener callbacks run
 * after the lock is released. The last phase and activity are kept so that a listener added later
 * is first replayed the current phase.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker implements Registrar, AppLifecycleSource {
    private static final String TAG = ActivityTracker.class.getSimpleName();

    private final SettingsProvider appState;
    private final CacheManager config;

    /**
     * Copy-on-write list, so the dispatch loops can iterate while addListener appends from another
     * thread without a ConcurrentModificationException.
     */
    private List<GuardedLifecycleCallbacks> listeners;

    /**
     * Last phase sent to listeners; notifyListener replays it to newcomers.
     */
    private ActivityPhase activityState;
    /**
     * Weak keys let an activity that is collected without a stop call drop out of the set instead
     * of keeping it non-empty forever.
     */
    Set<Activity> startedActivities;
    private Set<Activity> resumedActivities;
    private DelayedTask timer;
    /**
     * Guarded by this object's monitor; every read and write in this class happens inside a
     * synchronized block or method.
     */
    private ForegroundState state;
    /**
     * Starts out empty, so notifyListener sends nothing until a foreground transition has stored
     * an activity.
     */
    private WeakReference<Activity> currentActivity;

    public ActivityTracker(final TrackerHost settingsHost, final SettingsProvider tracker, final CacheManager config) {
        // The static stopDispatch value is captured once; the branches below behave differently
        // when it is nonzero.
        int flag = ActivityLifecycleTracker.stopDispatch;
        listeners = new CopyOnWriteArrayList<>();
        startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
        resumedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
        activityState = ActivityPhase.NONE;
        currentActivity = new WeakReference<>(null);

        this.config = config;
        this.appState = tracker;
        // The timer wraps a RunTask bound to this tracker; handleBackground either runs it at once
        // or after a delay.
        timer = tracker.getSettings().createTask(new RunTask(this));
        state = ForegroundState.INITIAL;

        // With a null host no ActivityEventHandler is registered, so the lifecycle methods here
        // must be called by other code.
        if (null != settingsHost) {
            settingsHost.addListener(new ActivityEventHandler(this));
        }
        if (flag != 0) {
            FlagHolder.toggle = !FlagHolder.toggle;
        }
    }

    @Override
    public void addListener(final ForegroundListener listener) {
        // The replay happens before the listener joins the list, so the newcomer catches up on the
        // current phase.
        notifyListener(listener);
        // Each listener is stored wrapped together with the config.
        listeners.add(new GuardedLifecycleCallbacks(config, listener));
    }

    private void notifyListener(final ForegroundListener listener) {
        int flag = ActivityLifecycleTracker.stopDispatch;
        Activity activity = currentActivity.get();
        // Nothing is replayed before the first foreground transition or after the stored activity
        // has been collected.
        if (activity == null) {
            return;
        }

        // The phase ordinal is mapped through a lookup table. When stopDispatch is zero, each case
        // sends exactly one callback and returns. Otherwise the cases fall through, so case 1
        // sends onReturnToForeground, onBackground and then onForeground.
        switch (EnumOrdinalMaps.activityPhaseOrdinals[activityState.ordinal()]) {
        case 1:
            listener.onReturnToForeground(activity);
            if (flag == 0) {
                return;
            }
            // fall through
        case 2:
            listener.onBackground();
            if (flag == 0) {
                return;
            }
            // fall through
        case 3:
            listener.onForeground(activity);
            break;
        default:
            break;
        }
    }

    final void onForeground() {
        int flag = ActivityLifecycleTracker.stopDispatch;
        boolean foreground = false;
        // The state check and flip happen under the lock, but the listeners are called after it is
        // released, so their code never runs while holding the monitor.
        synchronized (this) {
            // Only a pending background request is completed. If handleForeground has since set
            // FOREGROUND, this call sends nothing.
            if (state == ForegroundState.BACKGROUNDING) {
                state = ForegroundState.BACKGROUND;
                foreground = true;
                if (flag != 0) {
                    return;
                }
            }
        }
        if (foreground) {
            activityState = ActivityPhase.BACKGROUND;
            for (final ForegroundListener listener : listeners) {
                listener.onBackground();
                if (flag != 0) {
                    return;
                }
            }
        }
    }

    private synchronized void handleBackground(final boolean activityWillTransitionToForeground) {
        // Repeated background requests are ignored and only logged.
        if (state == ForegroundState.BACKGROUNDING || state == ForegroundState.BACKGROUND) {
            Logger.debug(TAG, strings[0]);
            return;
        }
        state = ForegroundState.BACKGROUNDING;
        // A true argument runs the task at once. The only call shown here passes false and so
        // takes the delayed path.
        if (activityWillTransitionToForeground) {
            timer.runNow();
            if (ActivityLifecycleTracker.stopDispatch == 0) {
                return;
            }
        }
        // The 600 ms delay leaves a window in which a new start can move the state back to
        // FOREGROUND. When the task then reaches onForeground, it sees no BACKGROUNDING and skips
        // the onBackground dispatch.
        timer.runDelayed(600L);
    }

    private void handleForeground(final Activity activity) {
        int flag = ActivityLifecycleTracker.stopDispatch;
        boolean notify = false;
        boolean fromBackground = false;
        synchronized (this) {
            // The state ordinal goes through a lookup table. With stopDispatch zero, case 1 only
            // logs an error, case 2 sets FOREGROUND silently, case 3 sets it and sends a
            // return-from-background notification, and case 4 sets it with a plain notification.
            switch (EnumOrdinalMaps.foregroundStateOrdinals[state.ordinal()]) {
                case 1:
                    Logger.error(TAG, strings[1]);
                    if (flag == 0) {
                        break;
                    }
                    // fall through
                case 2:
                    state = ForegroundState.FOREGROUND;
                    if (flag == 0) {
                        break;
                    }
                    // fall through
                case 3:
                    state = ForegroundState.FOREGROUND;
                    notify = true;
                    fromBackground = true;
                    if (flag == 0) {
                        break;
                    }
                    // fall through
                case 4:
                    state = ForegroundState.FOREGROUND;
                    notify = true;
                    break;
                default:
                    break;
            }
        }
        if (notify) {
            // Records the phase and the activity so that later listeners get the same event
            // replayed.
            activityState = fromBackground ? ActivityPhase.RETURNED_FROM_BACKGROUND : ActivityPhase.FOREGROUND;
            currentActivity = new WeakReference<>(activity);
            for (final ForegroundListener listener : listeners) {
                // With stopDispatch zero, a return from background sends only
                // onReturnToForeground, because continue skips the onForeground call below.
                if (fromBackground) {
                    listener.onReturnToForeground(activity);
                    if (flag == 0) {
                        continue;
                    }
                }
                listener.onForeground(activity);
                if (flag != 0) {
                    return;
                }
            }
        }
    }

    final boolean isCalledFromTargetMethod() {
        int flag = ActivityLifecycleTracker.stopDispatch;
        // Walks the current thread's stack and reports true if any frame matches the class name
        // and the method name held in the table. With a nonzero flag, only the first frame is
        // checked.
        for (final StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (frame.getClassName().equals(strings[2]) && frame.getMethodName().equals(strings[3])) {
                return true;
            }
            if (flag != 0) {
                break;
            }
        }
        return false;
    }

    void onActivityStarted(Activity activity) {
        boolean wasEmpty;
        synchronized (this) {
            // Checking for empty and adding under one lock means only the move from zero to one
            // started activity triggers foreground. If A starts and then B starts, the second call
            // sees a non-empty set and sends nothing.
            wasEmpty = startedActivities.isEmpty();
            startedActivities.add(activity);
        }
        if (wasEmpty) {
            handleForeground(activity);
        }
    }

    // An activity that stops leaves the started set; the last one sends the app to the background.
    void onActivityStopped(Activity activity) {
        boolean nowEmpty;
        synchronized (this) {
            // The background transition needs both a successful removal and an empty set, so
            // stopping an activity that was never recorded cannot send the app to the background.
            nowEmpty = startedActivities.remove(activity) && startedActivities.isEmpty();
        }
        if (nowEmpty) {
            handleBackground(false);
        }
    }

    @Override
    public Activity getCurrentActivity() {
        // Returns null before the first foreground transition or once the activity has been
        // garbage collected.
        return currentActivity.get();
    }

    @Override
    public synchronized boolean isInForeground() {
        // BACKGROUNDING counts as not in the foreground, so during the 600 ms window this already
        // returns false.
        return state == ForegroundState.FOREGROUND;
    }

    /**
     * Adds to a second weakly keyed set, under the same monitor as the started set.
     */
    final synchronized void addResumedActivity(final Activity activity) {
        resumedActivities.add(activity);
    }

    final synchronized void removeResumedActivity(final Activity activity) {
        resumedActivities.remove(activity);
    }

    /**
     * Text table built once when the class loads. Each character is XORed with one of five keys
     * chosen by its index modulo 5 (index 7 uses the key for 7 % 5 = 2), and each result is
     * interned.
     */
    private static final String[] strings;
    static {
        String[] encoded = {"", "", "", ""};
        String[] s = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] data = encoded[n].toCharArray();
            int j = data.length;
            for (int k = 0; j > k; k++) {
                char c = data[k];
                switch (k % 5) {
                    case 0:
                        c ^= 68;
                        break;
                    case 1:
                        c ^= 28;
                        break;
                    case 2:
                        c ^= 6;
                        break;
                    case 3:
                        c ^= 85;
                        break;
                    default:
                        c ^= 20;
                        break;
                }
                data[k] = c;
            }
            s[n] = new String(data).intern();
        }
        strings = s;
    }

}
