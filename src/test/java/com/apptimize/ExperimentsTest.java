/*
 * Drives experiments end to end: each test serves a config from a stub server and sets the SDK up
 * or refreshes it through fetch. It then waits for the config to take effect and checks what the
 * public calls, listeners and screens show. Configs are built as JSON strings by run and variable,
 * so every test shares one experiment whose record 5 carries the variants. Each test starts and
 * ends with TestSdk.reset, so no SDK instance or server carries over to the next test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.apptimize.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// Experiments from config JSON, through the facade as an app uses them.
@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        TestSdk.reset();
        server = new StubServer();
    }

    @After
    public void stop() {
        TestSdk.reset();
        server.stop();
    }

    // A run with one experiment "home" whose record 5 sets the given variants.
    static String run(int runId, String variants, String rules) {
        // For run(1, VARIANTS, "") the rules array is empty and the variants array holds the six
        // entries of VARIANTS; rules is pasted in as it is, so it must be JSON items joined by
        // commas.
        return "{\"runId\": " + runId + ", \"rules\": [" + rules + "], \"groups\": [{\"name\": \"g\", \"experiments\": "
                + "[{\"name\": \"home\", \"records\": [{\"record\": {\"\": 5}, \"variants\": [" + variants + "]}]}]}]}";
    }

    static String variable(String key, String variable) {
        return "{\"key\": \"" + key + "\", \"variable\": " + variable + "}";
    }

    /**
     * Six variants: two string variables and four code-block tests. The tests point at a method
     * that exists and runs, one that declares a checked exception, one that throws, and one that
     * ButtonTest doesn't have.
     */
    static final String VARIANTS = variable("welcomeText:string", "{\"type\": \"string\", \"value\": \"Hi\"}") + ","
            + variable("count:string", "{\"type\": \"string\", \"value\": \"seven\"}") + ","
            + variable("button:", "{\"name\": \"button\", \"method\": \"green\"}") + ","
            + variable("broken:", "{\"name\": \"broken\", \"method\": \"risky\"}") + ","
            + variable("failing:", "{\"name\": \"failing\", \"method\": \"fail\"}") + ","
            + variable("missing:", "{\"name\": \"missing\", \"method\": \"nowhere\"}");

    /**
     * A test's first fetch sets the SDK up against the server; later ones, with an instance in
     * place, ask it to refresh so the new config replaces the old one.
     */
    private void fetch(String config) throws Exception {
        server.setConfig(config);
        if (Apptimize.instance == null) {
            ServerLinkTest.setupAgainst(server);
        } else {
            Apptimize.refreshConfig();
        }
    }

    /**
     * Variant methods are found by name: green and baseline record themselves, risky declares
     * Exception and fail throws, so each shows a different outcome of runTest.
     */
    public static class ButtonTest implements ApptimizeTest {
        final List<String> ran = new ArrayList<String>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void green() {
            ran.add("green");
        }

        public void risky() throws Exception {
            ran.add("risky");
        }

        public void fail() {
            throw new IllegalStateException("variant failed");
        }
    }

    @Test
    public void variablesAndCodeBlockTestsFollowTheEnrolledVariant() throws Exception {
        fetch(run(1, VARIANTS, ""));
        ApptimizeVar<String> welcome = ApptimizeVar.createString("welcomeText", "Hello");
        // Polled because the config is applied in the background, and the default "Hello" holds
        // until then.
        assertTrue(TestSdk.await(() -> "Hi".equals(Apptimize.getValue(welcome))));
        // Unknown and mistyped variables keep their defaults.
        assertEquals("Bye", Apptimize.getValue(ApptimizeVar.createString("farewell", "Bye")));
        // The config gives count a string, so an integer variable keeps its default 3.
        assertEquals(Integer.valueOf(3), Apptimize.getValue(ApptimizeVar.createInteger("count", 3)));

        ButtonTest test = new ButtonTest();
        Apptimize.runTest("button", test);
        Apptimize.runTest("broken", test);
        Apptimize.runTest("missing", test);
        Apptimize.runTest("notInConfig", test);
        // Only button reaches its variant. broken points at a method that declares a checked
        // exception, missing at one that doesn't exist and notInConfig at no test, and each of
        // these falls back to baseline.
        assertEquals(List.of("green", "baseline", "baseline", "baseline"), test.ran);
        // A variant that throws is not caught: the exception reaches the caller with its own
        // message.
        try {
            Apptimize.runTest("failing", test);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("variant failed", expected.getMessage());
        }
    }

    @Test
    public void enrollmentChangesReachTheAppsListener() throws Exception {
        // An empty config comes first, so the listener is in place before any enrollment and hears
        // what the next fetch changes.
        fetch("{}");
        TestSdk.settle();
        List<String> heard = new ArrayList<String>();
        Apptimize.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override
            public void onEnrolledInTest(ApptimizeTestInfo testInfo) {
                heard.add("enrolled " + testInfo.getTestId());
            }

            @Override
            public void onUnenrolledInTest(ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
                heard.add("unenrolled " + testInfo.getTestId() + " " + reason);
            }
        });
        fetch(run(1, VARIANTS, ""));
        assertTrue(TestSdk.await(() -> heard.contains("enrolled 5")));
        assertEquals(1, Apptimize.getTestInfo().size());
        // History keys the experiment by its record number 5, as a long.
        assertTrue(Apptimize.instance.getExperimentHistory().containsKey(5L));

        // A new run with no groups ends the experiment: the listener hears the unenrollment with
        // EXPERIMENT_STOPPED, and no test info is left.
        fetch("{\"runId\": 2, \"groups\": []}");
        assertTrue(TestSdk.await(() -> heard.contains("unenrolled 5 EXPERIMENT_STOPPED")));
        assertTrue(Apptimize.getTestInfo().isEmpty());
    }

    @Test
    public void runRulesTakeChangesOnlyWhenTheirConditionsHold() throws Exception {
        String change = "{\"path\": [{\"class\": \"TextView\"}], \"changes\": [{\"property\": \"text\", \"value\": \"%s\"}]}";
        // An empty all list holds, so this rule's change is taken.
        String always = "{\"all\": [], \"info\": " + String.format(change, "always") + "}";
        // A rule whose any and all lists each hold an empty condition doesn't hold, so its value
        // never shows.
        String unknown = "{\"any\": [{}], \"all\": [{}], \"info\": " + String.format(change, "never") + "}";
        fetch(run(1, VARIANTS, always + "," + unknown));
        assertTrue(TestSdk.await(() -> Apptimize.instance.getDataStore().getExperimentInfos().size() == 1));
        ExperimentInfo info = Apptimize.instance.getDataStore().getExperimentInfos().get(0);
        // The single info's first change carries the value of the rule that held.
        assertEquals("always", info.changes.get(0).getValue());
    }

    public static class Screen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            text.setText("Welcome");
            setContentView(text);
        }
    }

    // A visual change that arrives while the screen is shown reaches the view that its path leads to; other views
    // keep theirs. A change without a value is logged and passed over.
    @Test
    public void aVisualChangeIsAppliedToTheScreen() throws Exception {
        fetch(run(1, VARIANTS, ""));
        assertTrue(TestSdk.await(() -> Apptimize.instance.getDataStore().getActiveSession() != null));
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        // Lets the screen's start-up work finish before the change arrives, so the change reaches
        // a screen that is already shown.
        TestSdk.settle();
        // The path leads from the activity through child 0 of the content to the TextView. Of its
        // three changes, the first has no value and is passed over, the second sets the text, and
        // the third is an action that carries the value "tapped".
        String change = "{\"path\": [{\"class\": \"Screen\"}, {\"index\": \"0\"}, {\"class\": \"TextView\"}], "
                + "\"changes\": [{\"property\": \"text\"}, {\"property\": \"text\", \"value\": \"Hello\"}, "
                + "{\"trigger\": \"\", \"value\": \"tapped\"}]}";
        // A second run carries the rule, so the change arrives while the screen is shown rather
        // than before it is built.
        fetch(run(2, VARIANTS, "{\"all\": [], \"info\": " + change + "}"));
        ViewGroup content = screen.findViewById(android.R.id.content);
        TextView text = (TextView) content.getChildAt(0);
        assertTrue(TestSdk.await(() -> "Hello".contentEquals(text.getText())));
        // The screen took the change through its reload, and the core's completion callback ended it.
        ScreenRoot root = completionOf(Apptimize.instance.getDataStore()).owner;
        assertNotNull(root.currentState);
        assertFalse(root.pending);

        // A view added after the change: it is a Button, not the TextView that the path names, so
        // it keeps "Buy".
        Button other = new Button(screen);
        other.setText("Buy");
        content.addView(other);
        TestSdk.settle();
        assertEquals("Buy", other.getText().toString());

        // The change's action hands its value on again when the screen pauses.
        long fired = actionsFired("tapped");
        controller.pause();
        // Counting from before the pause isolates the one entry the pause adds, whatever earlier
        // applies logged.
        assertEquals(fired + 1, actionsFired("tapped"));
        // A destroyed screen leaves no callback with the core.
        controller.stop().destroy();
        assertNull(completionOf(Apptimize.instance.getDataStore()));
    }

    /**
     * Finds the core's first registered CompletionCallback, or null when there is none; the test
     * uses null to show that a destroyed screen leaves none behind.
     */
    private static CompletionCallback completionOf(ApptimizeCore core) {
        return (CompletionCallback) core.callbacks.stream().filter(callback -> callback instanceof CompletionCallback)
                .findFirst().orElse(null);
    }

    /**
     * Counts log lines that read exactly "Applied " plus the value; ShadowLog keeps every log of
     * the test, so callers compare counts before and after.
     */
    private static long actionsFired(String value) {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.equals("Applied " + value)).count();
    }

    public static class ListScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ListView list = new ListView(this);
            // A hundred items, so selecting position 1 can scroll the list and leave child 0
            // showing item 1.
            String[] items = new String[100];
            for (int i = 0; i < items.length; i++) {
                items[i] = "item " + i;
            }
            list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
            setContentView(list);
        }
    }

    // A change for a list item follows the item's position in the adapter.
    @Test
    public void aListItemIsChangedByItsPosition() throws Exception {
        // The final index 1 names the adapter position, not a child slot: after setSelection(1),
        // child 0 shows item 1 and must carry the change, while child 1 shows item 2 and keeps its
        // text.
        String change = "{\"path\": [{\"class\": \"ListScreen\"}, {\"index\": \"0\"}, {\"class\": \"ListView\"}, "
                + "{\"index\": \"1\"}], \"changes\": [{\"property\": \"text\", \"value\": \"changed\"}]}";
        fetch(run(1, VARIANTS, "{\"all\": [], \"info\": " + change + "}"));
        // Waiting for the info before building the screen means the change is known when the list
        // first lays out.
        assertTrue(TestSdk.await(() -> Apptimize.instance.getDataStore().getExperimentInfos().size() == 1));
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        list.setSelection(1);
        assertTrue(TestSdk.await(() -> list.getFirstVisiblePosition() == 1
                && "changed".contentEquals(((TextView) list.getChildAt(0)).getText())));
        assertEquals("item 2", ((TextView) list.getChildAt(1)).getText().toString());
    }
}
