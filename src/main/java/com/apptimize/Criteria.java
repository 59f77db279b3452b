/*
 * Holds a fixed list of rule conditions and converts it to and from JSON. fromJson reads a JSON
 * array under one string-table key and builds RuleCondition objects from its elements, passing the
 * given settings provider along. toJson writes the conditions back as an array under another table
 * key. EMPTY is a shared instance with no conditions.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Criteria
{
    public static final Criteria EMPTY;

    private final List<RuleCondition> items;

    /**
     * The list is copied before being wrapped, so later changes to the caller's list do not reach
     * this instance; a null list makes the copy throw NullPointerException.
     */
    public Criteria(List<RuleCondition> conditions)
    {
        items = Collections.unmodifiableList(new ArrayList<RuleCondition>(conditions));
    }

    void toJson(JSONObject json) throws JSONException
    {
        int flags = Constants.flags;
        // With no conditions nothing is written, so the JSON object gets no key at all rather than
        // an empty array.
        if(this.items.isEmpty()) {
            return;
        }

        JSONArray jsonArray = new JSONArray();
        for(RuleCondition condition : this.items) {
            jsonArray.put(condition.toJson());
            if(flags != 0) {
                break;
            }
        }

        json.put(STRINGS[0], jsonArray);
    }

    static Criteria fromJson(JSONObject json, SettingsProvider settingsProvider) throws JSONException
    {
        int flags = Constants.flags;
        ArrayList<RuleCondition> ruleConditions = new ArrayList<RuleCondition>();
        // optJSONArray gives null when the key is absent or not an array; the result is then a
        // Criteria with no conditions instead of an error.
        JSONArray jsonArray = json.optJSONArray(STRINGS[1]);
        if(jsonArray != null) {
            int len = 0;
            do {
                if(len == jsonArray.length()) {
                    break;
                }

                // getJSONObject throws JSONException for an element that is not an object, and it
                // propagates, so no partial Criteria is returned.
                RuleCondition condition = RuleCondition.fromJson(jsonArray.getJSONObject(len), settingsProvider);
                ruleConditions.add(condition);
                ++len;
            } while(flags == 0);
        }

        return new Criteria(ruleConditions);
    }

    /**
     * Hands out the read-only list itself; add or remove calls on it throw
     * UnsupportedOperationException.
     */
    List<RuleCondition> getItems()
    {
        return this.items;
    }

    private static final String[] STRINGS;

    // Decodes the obfuscated string table, then builds the empty instance.
    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int mask;
                switch (position % 5) {
                case 0:
                    mask = 29;
                    break;
                case 1:
                    mask = 4;
                    break;
                case 2:
                    mask = 81;
                    break;
                case 3:
                    mask = 101;
                    break;
                default:
                    mask = 67;
                    break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
        EMPTY = new Criteria(Collections.<RuleCondition>emptyList());
    }
}
