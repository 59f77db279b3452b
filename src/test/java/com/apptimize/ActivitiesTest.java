/*
 * Checks the activity tracker and dispatcher against Robolectric activity lifecycles: a listener
 * records each foreground, background and return call as a string, and the tests compare that list
 * with the expected order. Setup resets the SDK, sets it up on the test application and adds the
 * listener before any activity starts, and teardown resets again.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

// The SDK follows the app's activities as it starts them.
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    private final List<String> heard = new ArrayList<String>();

    public static class First extends Activity {
    }

    public static class Second extends Activity {
    }

    private final ForegroundListener listener = new ForegroundListener() {
        @Override
        public void onBackground() {
            heard.add("background");
        }

        @Override
        public void onForeground(Activity activity) {
            heard.add("foreground " + activity.getClass().getSimpleName());
        }

        @Override
        public void onReturnToForeground(Activity activity) {
            heard.add("return " + activity.getClass().getSimpleName());
        }
    };

    @Before
    public void setup() {
        TestSdk.reset();
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key");
        Apptimize.activityTracker.addListener(listener);
    }

    @After
    public void stop() {
        TestSdk.reset();
    }

    @Test
    public void foregroundBackgroundAndTheCurrentActivity() {
        // A single resumed activity brings the app to the foreground and becomes the current
        // activity.
        ActivityController<First> first = Robolectric.buildActivity(First.class).create().start().resume();
        assertSame(first.get(), Apptimize.activityTracker.getCurrentActivity());
        ActivityController<Second> second = Robolectric.buildActivity(Second.class).create().start().resume();
        // Moving from First to Second is not a background: after the main looper idles for a
        // second, only the first foreground call has been heard.
        first.pause().stop();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(List.of("foreground First"), heard);

        // With no activity left started, the tracker reports background once the looper idles.
        second.pause().stop();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(List.of("foreground First", "background"), heard);
        assertTrue(!Apptimize.activityTracker.isInForeground());

        // Starting the same activity again counts as a return to the foreground, not a new
        // foreground.
        second.start().resume();
        assertEquals(List.of("foreground First", "background", "return Second"), heard);
    }

    @Test
    public void queuedWorkRunsOnceAnActivityIsActive() throws Exception {
        List<Activity> ranOn = new ArrayList<Activity>();
        // Queued while no activity is active, the task waits; it runs once First resumes and sees
        // First as the current activity.
        Apptimize.activityDispatcher.runWhenActive(new AbstractTask() {
            @Override
            public void run() {
                ranOn.add(Apptimize.activityTracker.getCurrentActivity());
            }
        });
        // Gives queued work time to run, which shows that nothing runs without an activity.
        TestSdk.await(() -> false);
        assertTrue(ranOn.isEmpty());
        First first = Robolectric.buildActivity(First.class).create().start().resume().get();
        assertTrue(TestSdk.await(() -> ranOn.size() == 1));
        assertSame(first, ranOn.get(0));
    }

    @Test
    public void theKillSwitchMutesListeners() {
        // Enabling the call guard silences the listener: a resumed activity then brings no calls.
        Apptimize.callGuard.setEnabled(true);
        Robolectric.buildActivity(First.class).create().start().resume();
        assertTrue(heard.isEmpty());
    }
}
