/*
 * Runs a background loop that, in each round, posts a refresh task to a main-looper Handler and a
 * sync task to EventDispatcher. It then sleeps for the poll interval and compares two volatile
 * counters with the values they had when the round began. Both tasks are built with this thread,
 * and the static setters are the way the counters change. If both counters moved, another round
 * normally starts. Otherwise a sync result is queried, a change notice is dispatched to the CONFIG
 * target and the loop ends. An interrupt or an attached debugger also ends it.
 */
package com.apptimize;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

class ConfigSyncThread extends Thread {
    /**
     * The handler is null when no main looper exists; run then returns at once, without polling.
     */
    private final Handler handler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
    final ConfigManager configManager;
    private final int pollInterval;
    private final AbstractTask refreshTask = new PollRunnable(this);
    private final AbstractTask syncTask = new SyncRunnable(this);
    /**
     * Both counters are volatile because the posted tasks run on the main looper or the
     * dispatcher, so writes made there through the setters must be visible to this loop.
     */
    private volatile int configVersion = 0;
    private volatile int configState = 0;
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    ConfigSyncThread(ConfigManager configManager, int pollInterval) {
        this.configManager = configManager;
        this.pollInterval = pollInterval;
    }

    @Override
    public void run() {
        final boolean D = Apptimize.D;
        if (handler == null) {
            return;
        }

        Logger.info(ConfigManager.TAG, STRINGS[8]);

        while (!isInterrupted()) {
            final int startVersion = configVersion;
            final int startState = configState;

            Logger.info(ConfigManager.TAG, STRINGS[1]);

            handler.post(refreshTask);
            EventDispatcher.post(syncTask);

            // Wait the poll interval
            int timeSpent = 0;
            // When DebugLog.current is set and DebugLog.counter is positive, the wait is split
            // into steps of counter ms, with a poll result logged after each step. For example,
            // pollInterval 5000 and counter 1000 give five steps; otherwise there is one step of
            // the whole interval.
            final int stepSleepInterval = DebugLog.current != null && DebugLog.counter > 0 ?
                    DebugLog.counter : pollInterval;
            while (timeSpent < pollInterval && !isInterrupted()) {
                try {
                    Thread.sleep(stepSleepInterval);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again because catching InterruptedException clears
                    // it, and the isInterrupted checks below need it to leave the loop.
                    interrupt();
                    if (!D) {
                        break;
                    }
                }
                if (null != DebugLog.current && DebugLog.counter > 0) {
                    ResultPair result = ConfigManager.runQuery(new PollResultQuery(this));
                    DebugLog.log(result.first + "" + result.second);
                }
                timeSpent += stepSleepInterval;
                if (D) {
                    break;
                }
            }

            if (isInterrupted()) {
                break;
            }
            // With a debugger attached, and Apptimize.D unset, the loop ends after the wait
            // without querying or dispatching anything.
            if (Debug.isDebuggerConnected() && !D) {
                break;
            }

            Logger.info(ConfigManager.TAG, STRINGS[2] + configVersion + STRINGS[4] + startVersion);
            Logger.info(ConfigManager.TAG, STRINGS[3] + configState + STRINGS[5] + startState);

            // Nothing to report when both counters advanced
            if (configVersion != startVersion && configState != startState) {
                if (D) {
                    break;
                }
                continue;
            }

            // This is reached only when at least one of the two counters ended the round
            // unchanged.
            ResultPair result = ConfigManager.runQuery(new SyncResultQuery(this));

            final String event;
            // An unchanged state picks one event label. Otherwise the label depends on whether the
            // query result's first part contains the marker string STRINGS[6].
            if (configState == startState && !D) {
                event = STRINGS[12];
            } else if (result.first.contains(STRINGS[6])) {
                event = STRINGS[10];
            } else {
                event = STRINGS[0];
            }
            final String description = result.first + "" + result.second;

            ConfigManager.sdkConfig.getDispatcher().dispatch(DispatchTarget.CONFIG, new ChangeNotifier(this, event, description));

            Logger.info(ConfigManager.TAG, STRINGS[7] + event);
            Logger.info(ConfigManager.TAG, STRINGS[11] + description);
            Logger.info(ConfigManager.TAG, STRINGS[14] + result.first);
            Logger.info(ConfigManager.TAG, STRINGS[13] + result.second);
            // The loop always exits after one dispatch, so a run reports at most one change.
            break;
        }

        Logger.info(ConfigManager.TAG, STRINGS[9]);
    }

    /**
     * Each setter returns the value it stored, so a caller can use the write as an expression.
     */
    static int setConfigVersion(ConfigSyncThread thread, int version) {
        thread.configVersion = version;
        return version;
    }

    static int configVersionOf(ConfigSyncThread thread) {
        return thread.configVersion;
    }

    static int setConfigState(ConfigSyncThread thread, int state) {
        thread.configState = state;
        return state;
    }

    static int configStateOf(ConfigSyncThread thread) {
        return thread.configState;
    }

    // Reverses the per-character XOR applied to the stored strings
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats with period five; for example, characters 0, 5 and 10 share the key
            // 47.
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal decoded strings are the same object.
        return new String(chars).intern();
    }
}
