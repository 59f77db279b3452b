/*
 * Tests the cross-process sync hub and its clients within one process: with Robolectric set to
 * bind real services and SyncService added to the package manager, binding a MessageHost creates
 * the hub. Each test first launches Example.ExampleActivity against a StubServer, and that setup
 * binds Apptimize.syncClient. Messages pass through MessageThread's looper, so tests drain it
 * before waiting on effects. The tests cover the hub relaying updates held from before
 * registration, spreading a disable to every client, and granting a lock to one owner at a time.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.apptimize.stubs.StubServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The cross-process sync: clients bound to the hub's Service in this process.
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    // The app declares the hub's Service; Robolectric creates it when a client binds, as Android does.
    @Before
    public void declareTheService() throws Exception {
        TestSdk.reset();
        server = new StubServer();
        System.setProperty("robolectric.bindRealServices", "true");
        // Declares SyncService for the app so that a bind resolves to it; addServiceIfNotPresent
        // leaves an existing declaration alone.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(app, SyncService.class));
        Config.requestFormat = "%s/config/%3$s?r=%2$d";
        // The server URL is static and must be set before the activity is built, because building
        // it runs the SDK setup.
        Example.ExampleActivity.serverUrl = server.url();
        Robolectric.buildActivity(Example.ExampleActivity.class).setup();
    }

    @After
    public void reset() {
        TestSdk.reset();
        // The property is cleared so later test classes in the same JVM go back to Robolectric's
        // default binding.
        System.clearProperty("robolectric.bindRealServices");
        server.stop();
    }

    // The Activity's setup binds a client that registers; disabling the SDK stops it, and one that registers later.
    @Test
    public void disablingStopsEveryProcess() throws Exception {
        MessageHost first = Apptimize.syncClient;
        assertNotNull(first);
        Apptimize.disable();
        // The disable reaches the bound client asynchronously, so the test waits for its disabled
        // flag.
        assertTrue(TestSdk.await(() -> first.disabled));
        MessageHost second = MessageHost.bind(app);
        // A client bound after the disable also ends up disabled, so the disabled state must hold
        // for clients that register later.
        assertTrue(TestSdk.await(() -> second.disabled));
    }

    // The server lists this device: the app in several processes starts again with sending off from the start.
    @Test
    public void aStoredDeviceListHoldsFromTheNextStart() throws Exception {
        DeviceId.load(app);
        server.setConfig("{\"runId\": 1, \"engine\": {\"\": [\"" + DeviceId.get() + "\"]}}");
        Apptimize.refreshConfig();
        assertTrue(TestSdk.await(() -> !Apptimize.callGuard.canSend()));
        TestSdk.reset();
        server.setStatus(500);
        ServerLinkTest.setupAgainst(server);
        // Checked without waiting: after reset and a failing fetch, only the stored list can keep
        // sending off, and it must do so from the first moment.
        assertFalse(Apptimize.callGuard.canSend());
    }

    // A metric update sent while unbound goes out once the client registers, and reaches another client.
    @Test
    public void aHeldUpdateReachesAnotherClient() throws Exception {
        MessageHost sender = MessageHost.bind(app);
        Message update = Message.obtain(null, 2);
        update.getData().putString("marker", "m1");
        // The update is sent as soon as the client is bound; draining the looper makes sure it was
        // handled before the second client appears.
        sender.send(update);
        drainMessageThread();

        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        // This handler acts as another process's client; it runs on MessageThread's looper and
        // records each message's what and marker.
        Handler other = new Handler(MessageThread.obtain().getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                heard.add(msg.what + " " + msg.getData().getString("marker"));
            }
        };
        Message register = Message.obtain(null, 4);
        // Registration carries a pid under MessengerBroadcaster's key and this handler's Messenger
        // as replyTo, which is where the hub then delivers messages for this client.
        register.getData().putInt(MessengerBroadcaster.pidKey(), 42);
        register.replyTo = new Messenger(other);
        SyncService.hub.getMessenger().send(register);
        // The held update arrives with its what and marker unchanged.
        assertTrue(TestSdk.await(() -> heard.contains("2 m1")));
    }

    // The lock goes to one owner at a time; the client's listener hears whether it got it.
    @Test
    public void theLockIsGrantedToOneOwnerUntilReleased() throws Exception {
        MessageHost client = MessageHost.bind(app);
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        client.listener = new LockListener() {
            @Override
            public void onStart() {
                heard.add("start");
            }

            @Override
            public void onStop() {
                heard.add("stop");
            }
        };
        // Four messages carrying arg1 7 or 8, sent in this order, must produce start, stop, start
        // at the listener. Waiting for three entries first avoids comparing a list that is still
        // filling.
        client.send(Message.obtain(null, 3, 7, 0));
        client.send(Message.obtain(null, 3, 8, 0));
        client.send(Message.obtain(null, 5, 7, 0));
        client.send(Message.obtain(null, 3, 8, 0));
        drainMessageThread();
        assertTrue(TestSdk.await(() -> heard.size() == 3));
        assertEquals(List.of("start", "stop", "start"), heard);
    }

    /**
     * Posts a latch countdown to MessageThread's looper, which runs posts in order, so the
     * countdown runs only after everything queued before it; a true result means earlier messages
     * have been handled.
     */
    private static void drainMessageThread() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        new Handler(MessageThread.obtain().getLooper()).post(drained::countDown);
        assertTrue(drained.await(5, TimeUnit.SECONDS));
    }
}
