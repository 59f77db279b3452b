/*
 * Drives the SDK through its public static entry points the way an app would, with TestSdk.reset
 * clearing the shared static SDK before and after each test. The first test calls setup once, then
 * checks that the starter and later facade calls all land on the same manager, using
 * TestSdk.settle to flush queued work before reading its effects. The second test calls
 * ApptimizeManager's static helpers directly to check property validation and the floor on
 * intervals.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The app's setup call and the facade's calls, as an app makes them.
@RunWith(RobolectricTestRunner.class)
public class FacadeTest {

    @Before
    public void cleanSdk() {
        // Setup keeps its manager in the static Apptimize.instance, which these tests read, so
        // each test starts from a cleared SDK.
        TestSdk.reset();
    }

    @After
    public void stop() {
        // Reset again afterwards so no manager, listener or offline flag from this test is left in
        // static state for the next test in the JVM.
        TestSdk.reset();
    }

    @Test
    public void setupCreatesTheSdkAndItsCallsReachTheirTasks() {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key");
        ApptimizeManager manager = Apptimize.instance;
        assertNotNull(manager);
        assertNotNull(manager.getDataStore());
        assertEquals("app-key", manager.getAppKey());
        // The hook engine can't run here: the setup reports why and goes on without it.
        assertFalse(HookRegistry.isRunning());
        // The restriction shows up in the log rather than as an exception, so the test searches
        // Robolectric's captured log for a message with that prefix.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("DEVICE_RESTRICTED")));
        // The starter must reuse the manager that setup made; the identity check on the next line
        // proves no second one was built.
        ApptimizeStarter.start();
        assertSame(manager, Apptimize.instance);

        Apptimize.setOffline(true);
        // setOffline takes effect on queued work, so settle lets it run before the mode is read.
        TestSdk.settle();
        assertTrue(Apptimize.network.isOfflineMode());

        Apptimize.OnTestRunListener listener = (info, firstRun) -> { };
        Apptimize.addOnTestRunListener(listener);
        // Registration is queued as well, so the listener only shows up in the list after settle.
        TestSdk.settle();
        assertTrue(Apptimize.testRunListeners.contains(listener));

        ApptimizeOptions options = new ApptimizeOptions();
        Apptimize.setOptions(options);
        assertSame(options, Apptimize.getOptions());
    }

    @Test
    public void propertiesAreCheckedAndIntervalsClamped() {
        Properties unknown = new Properties();
        unknown.setProperty("unknown", "1");
        try {
            // An unknown key makes sanitizeProperties throw ConfigException; fail() is reached
            // only if it returns normally.
            ApptimizeManager.sanitizeProperties(unknown);
            fail();
        } catch (ConfigException expected) {
        }
        Properties shortIntervals = new Properties();
        shortIntervals.setProperty("", "1000");
        // A short interval is raised rather than rejected: the value 1000 here comes back as 3000
        // from both getters, so both clamp to the same floor.
        assertEquals(Long.valueOf(3000), ApptimizeManager.getSyncInterval(shortIntervals));
        assertEquals(Long.valueOf(3000), ApptimizeManager.getRetryInterval(shortIntervals));
    }
}
