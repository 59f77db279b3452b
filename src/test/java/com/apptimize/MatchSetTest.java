/*
 * Checks the tree that files visual changes under selectors for views. accumulate puts each change
 * under the chain of selectors in its path; filter moves down one level for a parent view without
 * collecting changes; match takes a child's changes, split into property modifications and trigger
 * actions. A second test writes a view property through a binding that converts between dp and
 * pixels using the display density.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Visual changes found by the path of the view they are for.
@RunWith(RobolectricTestRunner.class)
public class MatchSetTest {

    private static ExperimentInfo change(String json) throws Exception {
        return ExperimentInfo.fromJson(new JSONObject(json));
    }

    /**
     * These selectors name only a class, so each step of a path matches on the view's type alone.
     */
    private static Selector view(String type) {
        return new Selector(Map.of("class", type));
    }

    @Test
    public void changesFollowTheirPathAndOthersKeepNone() throws Exception {
        MatchSet root = MatchSet.empty();
        root.accumulate(List.of(
                change("{\"path\": [{\"class\": \"Frame\"}, {\"class\": \"Text\"}], \"changes\": [{\"property\": \"text\", \"value\": \"Hi\"}]}"),
                change("{\"path\": [{\"class\": \"Frame\"}, {\"class\": \"Image\"}], \"changes\": [{\"trigger\": \"create\", \"value\": \"shown\"}]}")));
        BindingContext context = new DefaultComparator();
        // frame now holds the Text and Image branches that both paths put under Frame.
        MatchSet frame = root.filter(view("Frame"), context);

        MatchSet text = frame.match(view("Text"), context);
        assertEquals(1, text.getModifications().size());
        assertEquals("Hi", text.getModifications().get(0).getValue());
        // A change with a property becomes a modification and a change with a trigger becomes an
        // action, so the Text branch has no actions.
        assertTrue(text.getActions().isEmpty());

        assertEquals("shown", frame.match(view("Image"), context).getActions().get(0).getValue());
        // A class with no branch under Frame gives an empty set, and so does Text asked for at the
        // root, where every path starts with Frame.
        assertTrue(frame.match(view("Button"), context).isEmpty());
        assertTrue(root.filter(view("Text"), context).isEmpty());
        // The root set, which has no scores, matches one level down too.
        assertEquals("Hi", root.match(view("Text"), context).getModifications().get(0).getValue());
    }

    // A changed size in dp reaches the view in pixels and reads back in dp; a value of the wrong type is left out.
    @Test
    @Config(qualifiers = "xhdpi")
    public void aViewPropertyIsWrittenInItsUnitAndReadBack() throws Exception {
        View view = new View(RuntimeEnvironment.getApplication());
        ViewPropertyBinding<Number, Integer, View> height = ViewPropertyBinding.createWithClass("minimumHeight",
                new NumberJsonType(DensityConverter.forDensity(view.getResources())), View.class);
        // At xhdpi the density factor is 2, so 10 dp is written as 20 pixels and readJson converts
        // it back to 10.
        height.writeValue(view, 10);
        assertEquals(20, view.getMinimumHeight());
        assertEquals(10, height.readJson(view).getInt("minimumHeight"));

        // A string where the binding expects a number is not written, so the height stays at 20.
        height.writeValue(view, "30");
        assertEquals(20, view.getMinimumHeight());
    }
}
