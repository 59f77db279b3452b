package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Visual changes found by the path of the view they are for.
@RunWith(RobolectricTestRunner.class)
public class MatchSetTest {

    private static ExperimentInfo change(String json) throws Exception {
        return ExperimentInfo.fromJson(new JSONObject(json));
    }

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
        MatchSet frame = root.filter(view("Frame"), context);

        MatchSet text = frame.match(view("Text"), context);
        assertEquals(1, text.getModifications().size());
        assertEquals("Hi", text.getModifications().get(0).getValue());
        assertTrue(text.getActions().isEmpty());

        assertEquals("shown", frame.match(view("Image"), context).getActions().get(0).getValue());
        assertTrue(frame.match(view("Button"), context).isEmpty());
        assertTrue(root.filter(view("Text"), context).isEmpty());
    }
}
