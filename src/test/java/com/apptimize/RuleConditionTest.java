/*
 * Tests the targeting-rule evaluator's three-valued results: evaluate returns true, false, or null
 * when the answer is unknown, and compound operators carry unknown forward. Rules are built
 * through RuleCondition's constructor by reflection, with the value type taken from typeOf for the
 * operator. They are evaluated against a ConfigSnapshot built from a plain attribute map.
 * KeyExtractor picks an attribute by name and RegexExtractor by a pattern; compound and attribute
 * operators take no extractor and receive their operands as the value.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The targeting rules' operators, evaluated against a snapshot of attributes.
@RunWith(RobolectricTestRunner.class)
public class RuleConditionTest {

    private static RuleCondition rule(Operator operator, MatchCondition extractor, Object value) throws Exception {
        // setAccessible lets the test call a constructor it cannot reach directly, and the
        // SettingsProvider argument is passed as null.
        Constructor<RuleCondition> constructor = RuleCondition.class.getDeclaredConstructor(
                ValueType.class, MatchCondition.class, Operator.class, Object.class, SettingsProvider.class);
        constructor.setAccessible(true);
        return constructor.newInstance(RuleCondition.typeOf(operator), extractor, operator, value, null);
    }

    private static ConfigSnapshot snapshot(Map<String, Object> attributes) {
        // The same map fills both attribute slots of the snapshot; every other argument is empty
        // or default.
        return new ConfigSnapshot(null, attributes, attributes, Collections.<String, Boolean>emptyMap(),
                null, null, new ApptimizeOptions(), 0);
    }

    private static Map<String, Object> attributes() {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("age", 30);
        attributes.put("city", "Paris");
        attributes.put("premium", true);
        // A key that is present with a null value lets the attribute operators tell an attribute
        // that is defined but has no value from one that is absent.
        attributes.put("nothing", null);
        return attributes;
    }

    @Test
    public void simpleOperatorsCompareNumbersStringsAndBooleans() throws Exception {
        ConfigSnapshot snapshot = snapshot(attributes());
        KeyExtractor age = new KeyExtractor("age");
        assertTrue(rule(Operator.GREATER_THAN, age, 18).evaluate(snapshot));
        assertFalse(rule(Operator.LESS_THAN, age, 18).evaluate(snapshot));
        // EQUALS compares across types and ignores case: the number 30 equals the string "30", and
        // "Paris" equals "paris".
        assertTrue(rule(Operator.EQUALS, age, "30").evaluate(snapshot));
        assertTrue(rule(Operator.EQUALS, new KeyExtractor("city"), "paris").evaluate(snapshot));
        // The pattern p.*s matches Paris with a capital P, so regex matching ignores case too.
        assertTrue(rule(Operator.MATCHES_REGEX, new KeyExtractor("city"), "p.*s").evaluate(snapshot));
        assertTrue(rule(Operator.IS_TRUE, new KeyExtractor("premium"), null).evaluate(snapshot));
        // A value of another kind is unknown, not false.
        assertNull(rule(Operator.GREATER_THAN, new KeyExtractor("city"), 3).evaluate(snapshot));
        // An attribute the user doesn't have is unknown.
        assertNull(rule(Operator.EQUALS, new KeyExtractor("missing"), "x").evaluate(snapshot));
    }

    @Test
    public void listSetAndMapOperators() throws Exception {
        Map<String, Object> attributes = attributes();
        Map<String, String> screen = new HashMap<String, String>();
        screen.put("name", "home");
        screen.put("tab", "2");
        attributes.put("screens", Arrays.asList(screen));
        ConfigSnapshot snapshot = snapshot(attributes);
        List<Object> cities = Arrays.<Object>asList("London", "Paris");
        assertTrue(rule(Operator.IN_LIST, new KeyExtractor("city"), cities).evaluate(snapshot));
        assertFalse(rule(Operator.NOT_IN_LIST, new KeyExtractor("city"), cities).evaluate(snapshot));
        // The pattern c.* pulls the city value, and it shares Paris with the set, so INTERSECTS is
        // true.
        assertTrue(rule(Operator.INTERSECTS, new RegexExtractor("c.*"), new HashSet<Object>(cities)).evaluate(snapshot));
        // MATCHES_ANY_MAP is true when some map in the list holds every given entry; the extra tab
        // entry doesn't block a match, but a different name does.
        assertTrue(rule(Operator.MATCHES_ANY_MAP, new KeyExtractor("screens"),
                Collections.singletonMap("name", "home")).evaluate(snapshot));
        assertFalse(rule(Operator.MATCHES_ANY_MAP, new KeyExtractor("screens"),
                Collections.singletonMap("name", "cart")).evaluate(snapshot));
    }

    @Test
    public void compoundOperatorsCarryUnknownResults() throws Exception {
        ConfigSnapshot snapshot = snapshot(attributes());
        RuleCondition yes = rule(Operator.GREATER_THAN, new KeyExtractor("age"), 18);
        RuleCondition no = rule(Operator.LESS_THAN, new KeyExtractor("age"), 18);
        RuleCondition unknown = rule(Operator.EQUALS, new KeyExtractor("missing"), "x");
        // AND is true when every part is true, false when one part is false, and null when the
        // other parts are true and one is unknown.
        assertTrue(rule(Operator.AND, null, Arrays.asList(yes, yes)).evaluate(snapshot));
        assertFalse(rule(Operator.AND, null, Arrays.asList(yes, no)).evaluate(snapshot));
        assertNull(rule(Operator.AND, null, Arrays.asList(yes, unknown)).evaluate(snapshot));
        // OR is true when one part is true, even beside an unknown part.
        assertTrue(rule(Operator.OR, null, Arrays.asList(unknown, yes)).evaluate(snapshot));
        assertTrue(rule(Operator.NOT, null, Arrays.asList(no)).evaluate(snapshot));
        // IS_NULL and IS_NOT_NULL test whether the inner rule's result is unknown, not what an
        // attribute holds.
        assertTrue(rule(Operator.IS_NULL, null, Arrays.asList(unknown)).evaluate(snapshot));
        assertFalse(rule(Operator.IS_NOT_NULL, null, Arrays.asList(unknown)).evaluate(snapshot));
    }

    // A compound rule with a part that couldn't be read, and a rule with no attribute to read, still describe themselves.
    @Test
    public void unreadablePartsAreLeftOutOfKeysAndJson() throws Exception {
        ConfigSnapshot snapshot = snapshot(attributes());
        RuleCondition city = rule(Operator.MATCHES_REGEX, new RegexExtractor("c.*"), "p.*");
        // getKeys on an AND with a null part returns an empty set instead of failing, and
        // toJsonFor still returns a value for a rule with no extractor.
        assertTrue(rule(Operator.AND, null, Arrays.asList(city, null)).getKeys(snapshot).isEmpty());
        assertNotNull(rule(Operator.EQUALS, null, "x").toJsonFor(snapshot));
    }

    @Test
    public void attributeOperatorsTellMissingFromUndefined() throws Exception {
        ConfigSnapshot snapshot = snapshot(attributes());
        // The attribute name is the rule's value: "nothing" is both missing and defined because
        // its key holds null, while "missing" has no key at all and so is undefined.
        assertTrue(rule(Operator.ATTRIBUTE_MISSING, null, "nothing").evaluate(snapshot));
        assertTrue(rule(Operator.ATTRIBUTE_DEFINED, null, "nothing").evaluate(snapshot));
        assertTrue(rule(Operator.ATTRIBUTE_UNDEFINED, null, "missing").evaluate(snapshot));
        assertTrue(rule(Operator.ATTRIBUTE_PRESENT, null, "city").evaluate(snapshot));
        // VALUE_IS_OPERATOR holds for the string EQUALS, which is an Operator name.
        assertTrue(rule(Operator.VALUE_IS_OPERATOR, null, "EQUALS").evaluate(snapshot));
    }

    @Test
    public void ruleFromJsonWithoutOperatorIsUnknown() throws Exception {
        // An empty object parses into a rule that evaluates to unknown, and an unknown operator
        // name maps to INVALID instead of throwing.
        RuleCondition parsed = RuleCondition.fromJson(new JSONObject(), null);
        assertNull(parsed.evaluate(snapshot(attributes())));
        assertEquals(Operator.INVALID, Operator.fromString("nonsense"));
    }
}
