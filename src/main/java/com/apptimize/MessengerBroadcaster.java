/*
 * Serves as the receiving end of a Messenger channel between processes. Clients register their pid
 * and reply Messenger, then get acknowledgements, stop notices, value broadcasts and metric
 * updates. Incoming messages reach the on/handle methods through an EventRegistrar bound to the
 * looper of a MessageThread, which getMessenger creates on its first call. The shared state is
 * plain, unsynchronized HashMaps and HashSets: registered pids and their Messengers, per-key
 * subscriber sets, the latest metric Bundles and the lock owner. Sum checks compare another
 * process's metric sum with the local reporter's sum and report a mismatch at most once per test
 * until broadcastValue clears that test's subscriber set.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MessengerBroadcaster extends MessageHub {
    static final String logTag = MessengerBroadcaster.class.getSimpleName();
    /**
     * Constant strings read by index: Bundle keys, log texts, a format string and a system service
     * name; the static block below fills them once.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        // Fourteen slots. Each pass of the outer loop produces one value, stores it at
        // table[index], and then sets index and step for the next pass.
        String[] table = new String[14];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int step = -1;
        decode:
        while (true) {
            // Captures the step for this pass, so the switch below knows which slot has just been
            // produced.
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // A one-character input starts in the transform state. Any other length starts at the
            // completion check, and the two states then alternate until every character is done.
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int slot = pos;
                    while (true) {
                        char ch = work[slot];
                        int mask;
                        // The mask cycles with the character position modulo 5. Position 0 uses 12
                        // and position 6 uses 26. XOR with the same mask is its own inverse.
                        switch (pos % 5) {
                            case 0:
                                mask = 12;
                                break;
                            case 1:
                                mask = 26;
                                break;
                            case 2:
                                mask = 28;
                                break;
                            case 3:
                                mask = 59;
                                break;
                            default:
                                mask = 106;
                                break;
                        }
                        work[slot] = (char) (ch ^ mask);
                        pos++;
                        // limit is nonzero whenever there is a character to transform, so this
                        // exits after one character and control returns to the pos-versus-limit
                        // check.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        slot = limit;
                    }
                    state = 1;
                    continue;
                }
                // Once pos reaches limit, every character has been transformed. The buffer is then
                // interned and stored, and the switch picks the next slot.
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    // Trace: the first pass has step -1 and goes to default, which writes slot 0.
                    // Case 0 writes slot 1, and so on up to case 12, which writes slot 13,
                    // publishes the table and leaves the outer loop.
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = table;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = table;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = table;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = table;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = table;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = table;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = table;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            target = table;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue decode;
                        case 8:
                            target[index] = value;
                            target = table;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue decode;
                        case 9:
                            target[index] = value;
                            target = table;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue decode;
                        case 10:
                            target[index] = value;
                            target = table;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue decode;
                        case 11:
                            target[index] = value;
                            target = table;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue decode;
                        case 12:
                            target[index] = value;
                            // strings is assigned only here, after the last slot has been written.
                            strings = table;
                            break decode;
                        default:
                            target[index] = value;
                            target = table;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    private final Context context;
    /**
     * This process's pid. broadcastValue uses it to skip itself, and onSumCheck uses it to tell
     * local sum reports from remote ones.
     */
    private final int processId;
    /**
     * Pids of registered clients. onRegister and pruneDeadProcesses keep it in step with the keys
     * of clientMessengers.
     */
    private Set<Integer> connectedPids = new HashSet<Integer>();
    /**
     * Reply Messenger per registered pid. A second registration from the same pid replaces the
     * earlier Messenger.
     */
    private Map<Integer, Messenger> clientMessengers = new HashMap<Integer, Messenger>();
    /**
     * For each test or group key, the pids that have reported a sum for it. getSubscribers creates
     * empty sets on demand, and broadcastValue clears the set for its key.
     */
    private Map<String, Set<Integer>> testSubscribers = new HashMap<String, Set<Integer>>();
    /**
     * Latest metric Bundle for each test-name-plus-metric-name key. It is replayed to every newly
     * registered client unless the broadcaster has stopped.
     */
    private Map<String, Bundle> pendingData = new HashMap<String, Bundle>();

    /**
     * Stays null until the first getMessenger call.
     */
    private Messenger serverMessenger = null;
    private MessageThread gateway;

    private final AppContext eventDispatcher;
    private final SettingsSnapshot registry;
    /**
     * Once set to true it never goes back. From then on, new registrants get a stop message
     * instead of the pending data.
     */
    private boolean stopped = false;

    /**
     * Pid that holds the cross-process lock, or 0 when the lock is free.
     */
    private int lockOwner = 0;

    public MessengerBroadcaster(SettingsSnapshot registry, Context context, AppContext eventDispatcher) {
        this.registry = registry;
        this.context = context;
        this.eventDispatcher = eventDispatcher;
        this.processId = android.os.Process.myPid();
    }

    // The Bundle key under which a client registers its process id.
    static String pidKey() {
        return strings[10];
    }

    @Override
    public Messenger getMessenger() {
        // Lazy setup: the first call binds an EventRegistrar to a MessageThread's looper, so
        // incoming messages are handled on that thread. Later calls return the same Messenger.
        if (serverMessenger == null) {
            gateway = MessageThread.obtain();
            serverMessenger = new Messenger(new EventRegistrar(this, gateway.getLooper()));
        }
        return serverMessenger;
    }

    /**
     * Records the client's pid and reply Messenger, then acknowledges with what 4. After that it
     * either sends what 5 if already stopped, or replays every stored metric Bundle as what 2 so
     * the client catches up on updates sent before it joined.
     */
    public void onRegister(Message msg) {
        Bundle data = msg.getData();
        // Bundle.getInt returns 0 when the key is absent, so a client that sends no pid is
        // recorded under pid 0.
        int remotePid = data.getInt(strings[10]);

        connectedPids.add(remotePid);
        clientMessengers.put(remotePid, msg.replyTo);

        Message registered = Message.obtain();
        registered.what = 4;
        sendSafely(msg.replyTo, registered);

        if (stopped) {
            Message stopNotification = Message.obtain();
            stopNotification.what = 5;
            sendSafely(msg.replyTo, stopNotification);
        } else {
            for (Map.Entry<String, Bundle> entry : pendingData.entrySet()) {
                Message updateNotification = Message.obtain();
                updateNotification.what = 2;
                updateNotification.setData(entry.getValue());
                sendSafely(msg.replyTo, updateNotification);
            }
        }
    }

    /**
     * Replies with what 3. arg1 is 1 when the requester's pid in arg1 already owns the lock or the
     * lock is free, and 0 otherwise. Example: with owner 0, a request from 1234 makes 1234 the
     * owner and is granted. A later request from 5678 is denied until 1234 releases, while a
     * repeat request from 1234 is granted again.
     */
    final void handleLockRequest(Message msg) {
        Message lockRequestResponse = Message.obtain();
        lockRequestResponse.what = 3;
        lockRequestResponse.arg1 = 0; // The lock was not obtained by default.

        if ((lockOwner == msg.arg1) || (lockOwner == 0)) {
            // The requester either already owns the lock, or no one else does.
            lockOwner = msg.arg1;
            lockRequestResponse.arg1 = 1;
        }

        sendSafely(msg.replyTo, lockRequestResponse);
    }

    /**
     * Only the current owner can release the lock. A release from any other pid is ignored, and no
     * reply is sent either way.
     */
    final void handleLockRelease(Message msg) {
        if (lockOwner == msg.arg1)  {
            lockOwner = 0;
        }
    }

    final void notifyStopped() {
        // Default state is not stopped.  Here we transition to stopped.  If we're already in
        // the stopped state then we've already sent the stop notification, so we don't do it
        // again.
        if (!stopped) {
            stopped = true;
            Message stopNotification = Message.obtain();
            stopNotification.what = 5;

            // The same Message object is sent to each registered Messenger. Clients that register
            // after this point get their stop notice from onRegister instead.
            for (Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()) {
                sendSafely(entry.getValue(), stopNotification);
            }
        }
    }

    /**
     * Removes every registered pid that ActivityManager no longer lists, from both connectedPids
     * and clientMessengers. If the service or the process list is unavailable, state is left
     * unchanged. Subscriber sets and pendingData are never touched here.
     */
    private void pruneDeadProcesses() {
        // Use the Running Processes API to find out which processes are still running.

        // From here on: ActivityManager lists running processes
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(strings[13]);
        if (activityManager == null) {
            return;
        }
        // A null list is treated as unknown, not as every process being dead, so nothing is
        // pruned.
        List<ActivityManager.RunningAppProcessInfo> pis = activityManager.getRunningAppProcesses();
        if (pis == null) {
            Logger.warn(logTag, strings[12]);
            return;
        }

        Set<Integer> livePids = new HashSet<Integer>();
        for (ActivityManager.RunningAppProcessInfo pi : pis) {
            livePids.add(pi.pid);
        }
        // Prune pids/messengers that aren't on the running list

        Iterator<Integer> pidIter = connectedPids.iterator();
        while(pidIter.hasNext()){
            final Integer pid = pidIter.next();

            if (!livePids.contains(pid)) {
                // Removing through the iterator keeps the walk over connectedPids valid. The
                // matching Messenger is dropped in the same step.
                pidIter.remove();
                clientMessengers.remove(pid);
            }
        }
    }

    /**
     * Returns the set stored in the map for testName, creating and storing an empty set first if
     * none exists. The add and clear calls made by callers therefore change the shared entry
     * directly.
     */
    private Set<Integer> getSubscribers(String testName) {
        if (!testSubscribers.containsKey(testName)) {
            testSubscribers.put(testName , new HashSet<Integer>());
        }

        return testSubscribers.get(testName);
    }

    /**
     * Makes at most 3 attempts. Only a TransactionTooLargeException leads to another try, after a
     * 30 ms pause. Any other RemoteException is logged and ends the loop. After a third too-large
     * failure the method simply returns.
     */
    private void sendSafely(Messenger messenger, Message msg) {
        final int maxTries = 3;
        boolean shouldTry = true;

        for (int numTries = 0; shouldTry && numTries < maxTries; numTries++) {
            shouldTry = false;
            try {
                messenger.send(msg);
            } catch (RemoteException ex) {
                // Retry after a short pause when the failure is of the retryable type.
                if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) &&
                        (TransactionTooLargeException.class.isAssignableFrom(ex.getClass()))) {
                    shouldTry = true;
                    try {
                        // An interrupt only cuts the pause short; the loop still goes on to the
                        // next try.
                        Thread.sleep(30);
                    } catch (InterruptedException interEx) {
                    }
                }
                else {
                    Logger.error(logTag, strings[11], ex);
                }
            }
        }
    }

    /**
     * True only when pid is the sole subscriber for the key. For example, {4321} with pid 4321
     * gives true, while {4321, 1000} gives false. Calling getSubscribers also stores an empty set
     * when the key was unknown.
     */
    private boolean isSubscribed(int pid, String testName) {
        return (getSubscribers(testName).size() == 1 && getSubscribers(testName).contains(pid));
    }

    /**
     * Prunes dead clients, then sends what 1 carrying the key and the value. Each registered
     * process gets it except this one and a process that is the only sum reporter for the key.
     * Afterwards the key's subscriber set is emptied.
     */
    @Override
    public void broadcastValue(String groupKey, long currentValue) {
        pruneDeadProcesses();

        Bundle data = new Bundle();
        data.putString(strings[2], groupKey);
        data.putLong(strings[3], currentValue);

        Message message = Message.obtain();
        message.what = 1;
        message.setData(data);

        for (Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()) {
            // skip this process and a process that is the only subscriber of the key
            if( !entry.getKey().equals(processId) && !isSubscribed(entry.getKey(), groupKey)) {
                sendSafely(entry.getValue(), message);
            }
        }

        // Clearing resets the size-one gate in onSumCheck, so a later mismatch for this key can be
        // reported again.
        getSubscribers(groupKey).clear();
    }

    @Override
    public void onMetricUpdate(Message msg) {
        // Works on a copy of the incoming message, retagged as what 2, rather than changing the
        // original.
        Message metricUpdate = Message.obtain(msg);
        metricUpdate.what = 2;
        // Pruning runs before the send loop, so clients whose processes have exited are skipped.
        pruneDeadProcesses();
        for (Map.Entry<Integer, Messenger> entry : clientMessengers.entrySet()) {
            sendSafely(entry.getValue(), metricUpdate);
        }

        Bundle data = msg.getData();

        String metricName = data.getString(strings[1]);
        String testName = data.getString(strings[0]);
        // The key is the plain concatenation of test name and metric name. A newer update for the
        // same pair replaces the stored Bundle, so a new registrant gets only the latest one.
        String metricKey = testName + metricName;
        pendingData.put(metricKey, data);
    }


    /**
     * Records the sender's pid as a subscriber of the test. If the sender is another process and
     * the only subscriber, compares its sum with the local reporter's sum for the same metric and
     * tags. On a difference it adds this pid to the set, logs a warning and reports SUM_MISMATCH.
     * The set then has two members, so later mismatches stay quiet until broadcastValue clears it.
     */
    @Override
    public void onSumCheck(Message msg) {

        Bundle data = msg.getData();

        String testName = data.getString(strings[7]);
        String metricName = data.getString(strings[4]);
        long externalSumValue = data.getLong(strings[8]);
        Object[] tagNames = (Object[])data.getSerializable(strings[9]);
        EventReporter sinkPoint = registry.getReporter(testName);
        int sourceProcId = data.getInt(strings[6]);
        // Trace: {} becomes {7001}. Size is 1 and sums 10 vs 12 differ, so the set becomes {7001,
        // own pid} and the mismatch is reported. A second check from 7001 then sees size 2 and
        // reports nothing.
        getSubscribers(testName).add(sourceProcId);

        // Only calculate my own metric if the message isn't from me.
        if (sourceProcId != processId) {
            // The same metric name and tag array the sender used are passed in, so both sums cover
            // the same tags.
            long internalSumValue = sinkPoint.getSum(metricName, tagNames);

            if (( getSubscribers(testName).size() == 1 ) && ( externalSumValue != internalSumValue )) {
                // Subscribers contains the process that sent the update
                // Add my own process to subscribers
                getSubscribers(testName).add(processId);

                // The format receives metric, test, the tags rendered by Arrays.toString, the
                // external sum and the internal sum, in that order.
                String errorMessage = String.format(strings[5],
                        metricName, testName, Arrays.toString(tagNames),
                        Long.valueOf(externalSumValue), Long.valueOf(internalSumValue));

                Logger.warn(logTag, errorMessage);
                eventDispatcher.report(EventType.SUM_MISMATCH, new SumMismatchReport(this, testName, metricName, tagNames, externalSumValue, internalSumValue));
            }
        }

        // The reporter's store is flushed on every call, including when the sender is this process
        // or no comparison ran.
        sinkPoint.getStore().flush();
    }
}
