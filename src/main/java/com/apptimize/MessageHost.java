/*
 * Client side of the cross-process link. bind checks that the app declares SyncService, then binds
 * to it with a MessengerServiceConnection for this host. onServiceBound sends a registration
 * carrying this process's id. Outgoing messages go through dispatch, which holds them while no hub
 * messenger is set. reset drains that hold onto the handler, which runs on the process's shared
 * MessageThread.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * A process's end of the cross-process sync: bound to the hub's Service, it registers and passes messages both
 * ways. Messages wait while it is unbound and are dropped once the SDK is disabled.
 */
class MessageHost {
    static final String TAG = MessageHost.class.getSimpleName();

    /**
     * Null before binding and after onServiceLost; while it is null, dispatch holds messages
     * instead of sending them.
     */
    volatile Messenger messenger;
    /**
     * Once set, dispatch drops every message, including messages that would otherwise be held.
     */
    volatile boolean disabled;
    LockListener listener = new EmptyListener();
    private final Handler handler = new HostRegistrar(this, MessageThread.obtain().getLooper());
    /**
     * Set as replyTo on each sent message, so the hub's answers come back to handler.
     */
    private final Messenger replyTo = new Messenger(handler);
    private final List<Message> held = new ArrayList<Message>();

    // Whether the app's manifest declares the hub's Service: the app runs in several processes.
    static boolean isDeclared(Context context) {
        // resolveService returns null when no component matches the Intent, so false means the
        // manifest lacks SyncService.
        return context.getPackageManager().resolveService(new Intent(context, SyncService.class), 0) != null;
    }

    // A client bound to the hub's Service, or null when the app declares no such Service.
    static MessageHost bind(Context context) {
        if (!isDeclared(context)) {
            return null;
        }
        MessageHost host = new MessageHost();
        // BIND_AUTO_CREATE starts the Service if it is not already running.
        context.bindService(new Intent(context, SyncService.class), new MessengerServiceConnection(host),
                Context.BIND_AUTO_CREATE);
        return host;
    }

    // Registers this process with the hub.
    void onServiceBound() {
        Message register = Message.obtain(null, 4);
        Bundle data = new Bundle();
        data.putInt(MessengerBroadcaster.pidKey(), Process.myPid());
        register.setData(data);
        // Goes through dispatch, so if no hub messenger is set yet, the registration waits among
        // the held messages.
        dispatch(register);
    }

    void onServiceLost() {
        messenger = null;
    }

    void send(Message msg) {
        // Posting moves the work onto the handler's MessageThread; ForwardMessageTask does the
        // forwarding there.
        handler.post(new ForwardMessageTask(this, msg));
    }

    void dispatch(Message msg) {
        if (disabled) {
            return;
        }
        Messenger hub;
        synchronized (held) {
            hub = messenger;
            if (hub == null) {
                held.add(msg);
                return;
            }
        }
        msg.replyTo = replyTo;
        try {
            hub.send(msg);
        } catch (RemoteException e) {
            Logger.error(TAG, "Can't reach the sync hub", e);
        }
    }

    // Registered: the messages held while unbound go out.
    void reset() {
        List<Message> waiting;
        synchronized (held) {
            // The held list is copied and cleared under the lock, then posted outside it, so
            // dispatch on other threads is not blocked; messages are posted in the order they
            // arrived.
            waiting = new ArrayList<Message>(held);
            held.clear();
        }
        for (Message msg : waiting) {
            handler.post(new ForwardDelayedMessageTask(this, msg));
        }
    }

    // Another process's metric update; the part it is for is named under a hidden key.
    void deliver(Message msg) {
        Logger.debug(TAG, "Metric update " + msg.getData());
    }

    // Another process's value; the part it is for is named under a hidden key.
    static void processMessage(MessageHost host, Message msg) {
        Logger.debug(TAG, "Value " + msg.getData());
    }
}
