/*
 * Runs a small app against the stub server: the activity sets the SDK up in onCreate, and the test
 * waits for the served config to reach a variable. Then show reads that variable, runs a
 * code-block test, tracks an event and prints what the user would see. The config holds one
 * experiment whose variants set welcomeText to "Hi" and send buttonColor to green, which the
 * assertions check.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.stubs.StubServer;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// A short app that sets the SDK up against the stub server and uses its public calls; Robolectric hosts it.
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static class ExampleActivity extends Activity {
        static final ApptimizeVar<String> WELCOME = ApptimizeVar.createString("welcomeText", "Hello");
        /**
         * Static because Robolectric builds the activity itself, so the test can only hand it the
         * server address before building it.
         */
        static String serverUrl;
        String welcome;
        String buttonColor;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Properties properties = new Properties();
            properties.setProperty("", serverUrl);
            Apptimize.setup(this, "example-app-key", properties);
            // Queried before any config has arrived; the result is discarded.
            Apptimize.isFeatureFlagOn("newCheckout");
        }

        // Once the config has come: what the user sees.
        void show() {
            welcome = Apptimize.getValue(WELCOME);
            // Runs baseline or the method the config names, which here is green.
            Apptimize.runTest("buttonColor", new ApptimizeTest() {
                @Override
                public void baseline() {
                    buttonColor = "blue";
                }

                public void green() {
                    buttonColor = "green";
                }
            });
            Apptimize.track("opened");
            System.out.println("welcome text: " + welcome);
            System.out.println("button color: " + buttonColor);
            System.out.println("feature flag newCheckout: " + Apptimize.isFeatureFlagOn("newCheckout"));
            System.out.println("tests the user is in: " + Apptimize.getTestInfo());
        }
    }

    @Test
    public void runTheApp() throws Exception {
        TestSdk.reset();
        StubServer server = new StubServer();
        try {
            server.setConfig("{\"runId\": 1, \"groups\": [{\"name\": \"home\", \"experiments\": ["
                    + "{\"name\": \"welcome\", \"records\": [{\"record\": {\"\": 5}, \"variants\": ["
                    + "{\"key\": \"welcomeText:string\", \"variable\": {\"type\": \"string\", \"value\": \"Hi\"}},"
                    + "{\"key\": \"buttonColor:\", \"variable\": {\"name\": \"buttonColor\", \"method\": \"green\"}}"
                    + "]}]}]}]}");
            // Positional format: argument 1 comes first, argument 3 is the last path part and
            // argument 2 an integer query value; it is set before setup so the first fetch uses
            // it.
            Config.requestFormat = "%s/config/%3$s?r=%2$d";
            ExampleActivity.serverUrl = server.url();
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // Waits until the fetched config has reached the variable, so show sees the variant
            // and not the default.
            TestSdk.await(() -> "Hi".equals(Apptimize.getValue(ExampleActivity.WELCOME)));
            activity.show();
            assertEquals("Hi", activity.welcome);
            assertEquals("green", activity.buttonColor);
        } finally {
            TestSdk.reset();
            server.stop();
        }
    }
}
