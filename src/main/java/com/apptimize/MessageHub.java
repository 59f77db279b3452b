/*
 * Abstract hub contract: a messenger that clients send to, a broadcast of a group's current value,
 * and handlers for metric-update and sum-check messages.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * The hub that keeps the SDK's state the same in each of the app's processes: the clients' messages come in
 * through its messenger, and values and metric updates go out to every client.
 */
abstract class MessageHub {
    abstract Messenger getMessenger();

    abstract void broadcastValue(String groupKey, long currentValue);

    abstract void onMetricUpdate(Message msg);

    abstract void onSumCheck(Message msg);
}
