/*
 * Loads every main class whose source contains toCharArray and checks that DefaultNameSet is among
 * them.
 */
package com.apptimize;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Every class in the build whose hidden strings are decoded at load time loads with its literals empty.
@RunWith(RobolectricTestRunner.class)
public class DecoderTest {

    @Test
    public void everyDecoderLoads() throws Exception {
        List<String> loaded = new ArrayList<String>();
        File[] sources = new File("src/main/java/com/apptimize").listFiles();
        for (File source : sources) {
            // Sources are read relative to the working directory, so the test must run from the
            // module root.
            if (!new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8).contains("toCharArray")) {
                continue;
            }
            String name = "com.apptimize." + source.getName().replace(".java", "");
            try {
                // Loading without initializing only checks that the class is in the build; absent
                // classes are skipped.
                Class.forName(name, false, getClass().getClassLoader());
            } catch (ClassNotFoundException notInTheBuildYet) {
                continue;
            }
            // Initializing runs the static initializers, and one that throws fails the test.
            Class.forName(name, true, getClass().getClassLoader());
            loaded.add(name);
        }
        assertTrue(loaded.contains("com.apptimize.DefaultNameSet"));
    }
}
