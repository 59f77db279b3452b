package com.apptimize.example;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// A short app that sets the SDK up and uses its public calls; Robolectric hosts it.
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static class ExampleActivity extends Activity {
        static final ApptimizeVar<String> WELCOME = ApptimizeVar.createString("welcomeText", "Hello");
        String welcome;
        String buttonColor;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Apptimize.setup(this, "example-app-key");
            welcome = Apptimize.getValue(WELCOME);
            Apptimize.runTest("buttonColor", new ApptimizeTest() {
                @Override
                public void baseline() {
                    buttonColor = "blue";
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
    public void runTheApp() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertEquals("Hello", activity.welcome);
        assertEquals("blue", activity.buttonColor);
    }
}
