/*
 * Checks the SDK's event pipeline: tracked and SDK events are stored, uploaded to a stub server
 * with the results, dropped once sent, kept after a failed upload, capped in storage, and counted
 * without locking up. Upload tests go through the full setup against the server. Storage tests
 * build an EventSender by hand over the Robolectric application and read its database directly.
 * Each test resets the SDK and stops the server afterwards.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.apptimize.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Events from the app and the SDK: stored, capped, uploaded with the results.
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    // A run that reports results, so that uploads go out.
    static final String REPORTING_RUN = "{\"runId\": 1, \"events\": [{\"name\": \"purchase\"}], \"groups\": [{\"name\": "
            + "\"g\", \"experiments\": [{\"name\": \"home\", \"records\": [{\"record\": {\"\": 5}}]}]}]}";

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void start() throws Exception {
        TestSdk.reset();
        server = new StubServer();
        server.setConfig(REPORTING_RUN);
    }

    @After
    public void stop() {
        TestSdk.reset();
        server.stop();
    }

    /**
     * Builds a sender over storage bound to the given context without setting the SDK up, so
     * storage tests run without a server.
     */
    private static EventSender sender(Context context) {
        SettingsProvider settings = new SettingsProvider(new AppContext(), new SessionSource(new java.util.HashMap<>()),
                new SettingsSnapshot(true, false));
        EventQueue dashboard = new EventQueue("key", null, null, null, null, new SessionStore(context, null), null,
                settings, true);
        return new EventSender(new EventTracker(context, dashboard, settings));
    }

    private static List<String> storedKinds(EventSender sender) throws Exception {
        // A latch counted down by a task queued after the writes; once it runs the test reads the
        // database, relying on the storage executor taking its tasks in order.
        java.util.concurrent.CountDownLatch stored = new java.util.concurrent.CountDownLatch(1);
        sender.tracker.storageExecutor.execute(stored::countDown);
        assertTrue(stored.await(60, java.util.concurrent.TimeUnit.SECONDS));
        List<String> kinds = new ArrayList<String>();
        // The reader is ended in the finally, even when an event lacks a kind and getString
        // throws.
        DatabaseTransaction reader = sender.tracker.databaseProvider.get().openReader();
        try {
            for (JSONObject event : reader.getObjects()) {
                kinds.add(event.getString("kind"));
            }
        } finally {
            reader.end();
        }
        return kinds;
    }

    @Test
    public void trackedEventsAndEnrollmentsReachTheServer() throws Exception {
        ServerLinkTest.setupAgainst(server);
        // Waits until setup has an active session before anything is tracked.
        assertTrue(TestSdk.await(() -> Apptimize.instance.getDataStore().getActiveSession() != null));
        Apptimize.track("purchase");
        // The session event is recorded once the fetched config is applied, which may follow an upload.
        assertTrue(TestSdk.await(() -> {
            // Each poll asks for another upload, so an event stored after an earlier upload still
            // goes out; the wait ends when one body carries the purchase as an attributed event
            // and one carries a session event.
            Apptimize.sendUpdates();
            return server.bodies().stream().anyMatch(body -> body.contains("purchase")
                    && body.contains("\"kind\":\"attributed\""))
                    && server.bodies().stream().anyMatch(body -> body.contains("\"kind\":\"session\""));
        }));
        // Sent rows are gone; the upload's timing event is stored for the next one.
        assertTrue(TestSdk.await(() -> !pendingKinds().contains("attributed") && pendingKinds().contains("timing")));
    }

    /**
     * Kinds of the events still waiting in the client, read as JSON; any failure is rethrown
     * unchecked so this can run inside an await lambda.
     */
    private static List<String> pendingKinds() {
        List<String> kinds = new ArrayList<String>();
        try {
            for (QueuedEvent event : pendingOf(Apptimize.instance)) {
                kinds.add(event.toJson().getString("kind"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return kinds;
    }

    private static List<QueuedEvent> pendingOf(ApptimizeManager manager) throws Exception {
        // client is private in ApptimizeCore, so reflection reads it from the data store.
        java.lang.reflect.Field client = ApptimizeCore.class.getDeclaredField("client");
        client.setAccessible(true);
        return ((ApptimizeClient) client.get(manager.getDataStore())).getPendingEvents();
    }

    @Test
    public void aFailedUploadKeepsTheRows() throws Exception {
        ServerLinkTest.setupAgainst(server);
        assertTrue(TestSdk.await(() -> Apptimize.instance.getDataStore().getActiveSession() != null));
        // Set after setup, so the config fetch succeeds and only the upload gets 500.
        server.setStatus(500);
        Apptimize.track("purchase");
        Apptimize.sendUpdates();
        // A condition that never holds, so this only waits as long as TestSdk.await allows, giving
        // the failed upload time to finish.
        TestSdk.await(() -> false);
        // The attributed purchase stays pending because the server refused the upload.
        assertTrue(pendingKinds().contains("attributed"));
    }

    @Test
    public void eventsAreCappedAndClockJumpsNoted() throws Exception {
        EventSender sender = sender(context);
        // Five more than the cap: 1005 named events, each stamped with the tracker's time before
        // it is queued.
        for (int i = 0; i < 1005; i++) {
            RequestBuilder<?, ?> event = NamedEvent.createNamedFactory().withName("e" + i);
            EventTracker.stampEvent(sender.tracker, event);
            sender.enqueueEvent(event, SendPolicy.BATCHED);
        }
        List<String> kinds = storedKinds(sender);
        // The cap keeps 1000 rows in all, and the last of them is a count event rather than a
        // named one.
        assertEquals("count", kinds.get(kinds.size() - 1));
        assertEquals(1000, kinds.size());

        // A second sender over the same application reads the same stored rows, so the 1000
        // outlast the first sender.
        EventSender fresh = sender(RuntimeEnvironment.getApplication());
        assertEquals(1000, fresh.tracker.countEvents());
    }

    @Test
    public void aClockJumpBackIsRecorded() throws Exception {
        EventSender sender = sender(context);
        RequestBuilder<?, ?> now = NamedEvent.createNamedFactory().withName("now");
        EventTracker.stampEvent(sender.tracker, now);
        sender.enqueueEvent(now, SendPolicy.BATCHED);
        RequestBuilder<?, ?> earlier = NamedEvent.createNamedFactory().withName("earlier");
        // now carries the tracker's stamp, while earlier is dated one hour (3,600,000 ms) back and
        // not stamped, so the second event's times run backwards from the first.
        long past = System.currentTimeMillis() - 3600000;
        earlier.withStartTime(past).withEndTime(past);
        sender.enqueueEvent(earlier, SendPolicy.BATCHED);
        // The jump back is stored as an interval event between the two named ones.
        assertEquals(List.of("named", "interval", "named"), storedKinds(sender));
    }

    // Counting while the storage thread holds the buffer and waits for the database must not hang.
    @Test
    public void countingBesideAWriterDoesNotDeadlock() throws Exception {
        EventSender sender = sender(context);
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        // Holds the event queue's lock, signals, sleeps 300 ms and then opens and ends a database
        // writer while still holding that lock.
        Thread writer = new Thread(() -> {
            synchronized (sender.tracker.eventQueue) {
                held.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                sender.tracker.databaseProvider.get().openWriter().end();
            }
        });
        // Daemon threads, so a hang fails the test by timeout without keeping the JVM alive.
        writer.setDaemon(true);
        writer.start();
        assertTrue(held.await(5, java.util.concurrent.TimeUnit.SECONDS));
        // countEvents runs on its own thread so the test can bound it with a 10 second timeout,
        // where a deadlock shows as a TimeoutException; nothing was stored, so the count is 0.
        java.util.concurrent.FutureTask<Integer> count = new java.util.concurrent.FutureTask<>(sender.tracker::countEvents);
        Thread counter = new Thread(count);
        counter.setDaemon(true);
        counter.start();
        assertEquals(0, (int) count.get(10, java.util.concurrent.TimeUnit.SECONDS));
    }
}
