/*
 * Runs the SDK's network side against StubServer, which serves a settable config body and status
 * and records each request path. setupAgainst points setup at the server through a request format
 * and a property. The tests then wait with TestSdk.await for the fetched run to change WELCOME
 * from its default Hello to Hi, or for the sending guard, stored preferences or preview link to
 * reflect what the server returned. The last tests drive ConfigSyncThread and ImageCompressor
 * directly.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.apptimize.stubs.StubDashboard;
import com.apptimize.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The SDK's server link against the stub server.
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
    /**
     * One group, one experiment and one record whose variant sets welcomeText:string to Hi;
     * WELCOME reads Hi only once this run has been applied.
     */
    static final String RUN = "\"runId\": 1, \"groups\": [{\"name\": \"g\", \"experiments\": [{\"name\": \"welcome\","
            + " \"records\": [{\"record\": {\"\": 5}, \"variants\": [{\"key\": \"welcomeText:string\","
            + " \"variable\": {\"type\": \"string\", \"value\": \"Hi\"}}]}]}]}]";
    static final ApptimizeVar<String> WELCOME = ApptimizeVar.createString("welcomeText", "Hello");

    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        TestSdk.reset();
        server = new StubServer();
        // Each test starts with this run as the server's config; tests that need an engine section
        // replace the body.
        server.setConfig("{" + RUN + "}");
    }

    @After
    public void stopServer() {
        TestSdk.reset();
        server.stop();
    }

    // Points the SDK at the server through its properties and its request format.
    static void setupAgainst(StubServer server) {
        // The arguments are used out of order: the first is the server URL and the third is the
        // app key, with the second, a number, after r=. This gives paths such as
        // /config/app-key?r=..., which fetchedConfigReachesTheExperiments checks.
        Config.requestFormat = "%s/config/%3$s?r=%2$d";
        Properties properties = new Properties();
        properties.setProperty("", server.url());
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", properties);
    }

    @Test
    public void fetchedConfigReachesTheExperiments() throws Exception {
        setupAgainst(server);
        assertTrue(TestSdk.await(() -> "Hi".equals(Apptimize.getValue(WELCOME))));
        assertTrue(server.paths().get(0).startsWith("/config/app-key?r="));
    }

    // When the server fails the fetch, the SDK keeps working from the config it stored before.
    @Test
    public void aFailedFetchLeavesTheStoredConfig() throws Exception {
        setupAgainst(server);
        assertTrue(TestSdk.await(() -> "Hi".equals(Apptimize.getValue(WELCOME))));
        // reset stops the running SDK, but the next assertions require the config stored by the
        // first fetch to still be there for the second setup.
        TestSdk.reset();
        server.setStatus(500);
        int before = server.paths().size();
        setupAgainst(server);
        // A new recorded path proves that the failing fetch actually happened before the value is
        // checked.
        assertTrue(TestSdk.await(() -> server.paths().size() > before));
        assertEquals("Hi", Apptimize.getValue(WELCOME));
    }

    @Test
    public void offlineSendsNoRequest() throws Exception {
        Apptimize.setOffline(true);
        TestSdk.settle();
        setupAgainst(server);
        Apptimize.refreshConfig();
        // The condition never holds, so await just waits out its timeout, which gives any stray
        // request time to reach the server.
        TestSdk.await(() -> false);
        assertTrue(server.paths().isEmpty());
        assertEquals("Hello", Apptimize.getValue(WELCOME));
        assertTrue(PreferenceStore.getInstance().getBoolean(context, "", false));
    }

    @Test
    public void aServerDeviceListTurnsSendingOff() throws Exception {
        DeviceId.load(context);
        // The config lists this device's id in its engine section, which the next await shows
        // turns the sending guard off.
        server.setConfig("{" + RUN + ", \"engine\": {\"\": [\"" + DeviceId.get() + "\"]}}");
        setupAgainst(server);
        assertTrue(TestSdk.await(() -> !Apptimize.callGuard.canSend()));
        // An app in one process (no sync Service declared) starts again with sending on.
        TestSdk.reset();
        server.setStatus(500);
        setupAgainst(server);
        assertTrue(Apptimize.callGuard.canSend());
        // No sync client is bound because this test's app declares no sync Service, unlike
        // SyncTest, which declares one.
        assertNull(Apptimize.syncClient);
    }

    // The device list stored under the shared hidden key doesn't break the next start's offline read.
    @Test
    public void theNextStartAfterADeviceListWorks() throws Exception {
        server.setConfig("{" + RUN + ", \"engine\": {\"\": [\"other\"]}}");
        setupAgainst(server);
        // Waits until the list has been written to preferences before restarting, so the second
        // start really finds it stored.
        assertTrue(TestSdk.await(() -> !PreferenceStore.getInstance().getString(context, "", "").isEmpty()));
        TestSdk.reset();
        setupAgainst(server);
        assertTrue(TestSdk.await(() -> "Hi".equals(Apptimize.getValue(WELCOME))));
    }

    @Test
    public void preferencesRoundTrip() {
        PreferenceStore store = PreferenceStore.getInstance();
        store.putString(context, "name", "value");
        store.putBoolean(context, "flag", true);
        assertEquals("value", store.getString(context, "name", null));
        assertTrue(store.getBoolean(context, "flag", false));
        assertFalse(store.getBoolean(context, "missing", false));
    }

    @Test
    public void syncThreadTicksAndStopsOnInterrupt() throws Exception {
        // The thread ticks every 200; the wait needs both its version and state counters past 1
        // before the interrupt.
        ConfigSyncThread thread = new ConfigSyncThread(null, 200);
        thread.start();
        assertTrue(TestSdk.await(() -> ConfigSyncThread.configVersionOf(thread) > 1
                && ConfigSyncThread.configStateOf(thread) > 1));
        // It stops even while both threads go on ticking.
        thread.interrupt();
        // The thread must end on interrupt rather than absorb it; isAlive turning false proves it
        // exited.
        assertTrue(TestSdk.await(() -> !thread.isAlive()));
    }

    // With the app in front, the preview link sends its handshake, a screenshot and the keys as they change, and a
    // reload command from the dashboard has the experiments evaluated again.
    @Test
    public void thePreviewLinkTalksToTheDashboard() throws Exception {
        StubDashboard dashboard = new StubDashboard();
        try {
            Config.dashboardAddress = dashboard.address();
            setupAgainst(server);
            // Brings an activity to the front, which the preview link needs before it sends its
            // handshake and screenshots.
            Robolectric.buildActivity(Activity.class).setup();
            assertTrue(TestSdk.await(() -> dashboard.received().stream().anyMatch(message -> message.contains("jpeg"))));
            // At least the handshake, a screenshot and the keys, so three messages or more.
            assertTrue(dashboard.received().size() >= 3);
            // The shot carries the views the SDK follows on the screen.
            assertTrue(dashboard.received().stream().filter(message -> message.contains("jpeg"))
                    .noneMatch(message -> message.contains("\"views\":[]")));
            // The current count is the baseline, so that any message after it shows the keys were
            // resent once the attributes changed.
            int handshake = dashboard.received().size();
            Apptimize.setUserAttributes(Map.of("plan", "pro"));
            assertTrue(TestSdk.await(() -> dashboard.received().size() > handshake));

            List<String> heard = new ArrayList<String>();
            Apptimize.addOnExperimentsProcessedListener(() -> heard.add("processed"));
            // The listener was added first so that the reevaluation this command triggers is heard
            // through it.
            dashboard.send("{\"\": \"\"}");
            assertTrue(TestSdk.await(() -> heard.contains("processed")));
            // The command reaches the screen in front, whose live changes are then complete.
            UserEventAdapter screen = (UserEventAdapter) Apptimize.instance.getChangeNotifier().handler;
            assertTrue(TestSdk.await(() -> screen.holder.store.isComplete()));
        } finally {
            dashboard.stop();
        }
    }

    // The first shot of a new screen is what the next one is compared with.
    @Test
    public void aNewScreenIsTheBaseOfTheNextShot() {
        ImageCompressor compressor = new ImageCompressor();
        Bitmap frame = Bitmap.createBitmap(477, 700, Bitmap.Config.ARGB_8888);
        // The first compress of a new compressor is a full frame, and compressCropped on the same
        // unchanged frame then finds nothing to send.
        assertTrue(compressor.compress(frame, false).fullFrame);
        assertNull(compressor.compressCropped(frame));
    }

    // A later shot of the same screen carries only the part that changed, and none when nothing did.
    @Test
    public void laterShotsCarryOnlyWhatChanged() {
        ImageCompressor compressor = new ImageCompressor();
        Bitmap frame = Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888);
        // A new compressor's first cropped shot covers the whole 700 by 700 frame, and repeating
        // it unchanged returns null.
        assertEquals(new Rect(0, 0, 700, 700), compressor.compressCropped(frame).region);
        assertNull(compressor.compressCropped(frame));
        frame.setPixel(30, 40, Color.RED);
        frame.setPixel(60, 50, Color.RED);
        // Red pixels at (30,40) and (60,50) give the bounding box left 30, top 40, right 61,
        // bottom 51, because Rect's right and bottom edges are exclusive.
        assertEquals(new Rect(30, 40, 61, 51), compressor.compressCropped(frame).region);
    }
}
