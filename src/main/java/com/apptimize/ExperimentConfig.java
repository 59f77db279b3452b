/*
 * Reads one experiment definition from JSON and writes it back out. The constructor requires
 * version 3, a non-empty key, a percent, and at least one non-empty tag. It then reads a required
 * condition list, an optional second one merged into the same list, and optional actions.
 * getDependencies collects dependencies from the group nodes of the conditions and from each
 * action's requirements. Each loop reads FlowGuard.level on entry, and any failure leaves the
 * constructor unchecked through sneakyThrow.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentConfig extends Payload {
    /**
     * Only 3 passes validation, so every constructed instance holds 3.
     */
    private final int version;
    private final String key;
    /**
     * Stored as read, with no range check.
     */
    private final int percent;
    private final List<String> tags = new ArrayList<>();
    private final List<RuleCondition> conditions = new ArrayList<>();
    /**
     * Assigned inside the constructor and left empty when the JSON has no actions.
     */
    private final List<Action> actions;

    protected ExperimentConfig(JSONObject jo, SettingsProvider tracker) {
        // A non-zero flow counter stops every loop below after its first pass.
        int counter = FlowGuard.level;
        // Both JSONException and SdkException are caught here and rethrown with their original
        // type, so callers of parse see them without a throws clause.
        try {
            version = jo.getInt(strings[5]);
            // Any other version is rejected, for example 2 or 4 both throw.
            if (version != 3) {
                throw new SdkException(strings[3]);
            }
            key = jo.getString(strings[10]);
            // A missing or empty key aborts the whole parse.
            if (key == null || "".equals(key)) {
                throw new SdkException(strings[9]);
            }
            percent = jo.getInt(strings[11]);
            JSONArray tagList = jo.getJSONArray(strings[7]);
            // Tags are kept in array order. A single null or empty entry aborts the parse rather
            // than being skipped.
            for (int i = 0; i != tagList.length(); i++) {
                String tag = tagList.getString(i);
                if (tag == null || "".equals(tag)) {
                    throw new SdkException(strings[4]);
                }
                tags.add(tag);
                if (counter != 0) {
                    break;
                }
            }
            // Rejects an empty tag array, so a valid config always has at least one tag.
            if (tags.size() == 0) {
                throw new SdkException(strings[12]);
            }
            // The first condition array is required; readInto propagates the JSONException that
            // getJSONArray throws when the field is missing.
            readInto(conditions, jo, strings[6], tracker);
            // When the field tested by has is present, a further condition array is read and
            // appended after the first, so both end up in one list.
            if(jo.has(strings[8])){
                readInto(conditions,jo,strings[1], tracker);
            }
            // Created before the optional branch so the final field is set on every normal path,
            // even with no actions in the JSON.
            actions = new ArrayList<>();
            if(jo.has(strings[0])){
                JSONArray actionList = jo.getJSONArray(strings[2]);
                for(int i = 0; i != actionList.length(); i++){
                    actions.add(Action.fromJson(actionList.getJSONObject(i)));
                    if (counter != 0) {
                        break;
                    }
                }
            }
            // When AbstractTask.flowSwitch is set, the counter captured on entry is incremented
            // and written back. For example, a level of 0 becomes 1, so loops elsewhere that read
            // FlowGuard.level afterwards stop after one pass.
            if (AbstractTask.flowSwitch) {
                counter++;
                FlowGuard.level = counter;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Appends each condition parsed by RuleCondition.fromJson to targets in array order. It stops
     * after the first one when FlowGuard.level is non-zero on entry.
     */
    static private void readInto(List<RuleCondition> targets, JSONObject jo, String field, SettingsProvider tracker) throws JSONException {
        int counter = FlowGuard.level;
        JSONArray conditionList = jo.getJSONArray(field);
        for (int i = 0; i != conditionList.length(); i++) {
            targets.add(RuleCondition.fromJson(conditionList.getJSONObject(i), tracker));
            if (counter != 0) {
                break;
            }
        }
    }

    /**
     * A factory that does nothing beyond the constructor, so its validation failures propagate
     * unchecked to the caller.
     */
    public static ExperimentConfig parse(JSONObject jo, SettingsProvider tracker) {
        return new ExperimentConfig(jo, tracker);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        int counter = FlowGuard.level;
        JSONObject result = new JSONObject();
        result.put(strings[13], version);
        result.put(strings[16], key);
        result.put(strings[18], percent);
        JSONArray tagList = new JSONArray();
        for (String tag : tags) {
            tagList.put(tag);
            if (counter != 0) {
                break;
            }
        }
        result.put(strings[17], tagList);
        JSONArray cfgConditions = new JSONArray();
        for (RuleCondition cfgCondition : conditions) {
            cfgConditions.put(cfgCondition.toJson());
            if (counter != 0) {
                break;
            }
        }
        result.put(strings[14], cfgConditions);
        JSONArray jsonActions = new JSONArray();
        for (Action action : actions) {
            jsonActions.put(action.toJson());
            if (counter != 0) {
                break;
            }
        }
        result.put(strings[15], jsonActions);
        return result;
    }

    @Override
    public List<Dependency> getDependencies() {
        int counter = FlowGuard.level;
        List<Dependency> deps = new ArrayList<>();
        for (RuleCondition condition : getConditions()) {
            for (Node ta : condition.getNodes()) {
                // Only group nodes contribute; any other node type adds nothing.
                if (ta instanceof GroupNode) {
                    for (Object t : ((GroupNode) ta).getEntries()) {
                        // Each entry is cast to NodeEntry, and the dependencies of its target are
                        // added.
                        deps.addAll(((NodeEntry) t).target.dependencies);
                        if (counter != 0) {
                            break;
                        }
                    }
                }
                if (counter != 0) {
                    break;
                }
            }
            // The main node is handled separately from getNodes; if it also appears in that list,
            // its dependencies are added twice.
            Node ta = condition.getMainNode();
            if (ta instanceof GroupNode) {
                for (Object t : ((GroupNode) ta).getEntries()) {
                    deps.addAll(((NodeEntry) t).target.dependencies);
                    if (counter != 0) {
                        break;
                    }
                }
            }
            if (counter != 0) {
                break;
            }
        }
        for (Action action : actions) {
            // Each action adds the requirements of its definition after all condition
            // dependencies.
            deps.addAll(action.definition.requirements);
            if (counter != 0) {
                break;
            }
        }
        return deps;
    }

    @Override
    public int getPercent() {
        return percent;
    }

    @Override
    public List<String> getTags() {
        // A read-only view that reflects this instance's own list rather than a copy.
        return Collections.unmodifiableList(tags);
    }

    public List<RuleCondition> getConditions() {
        // A read-only view of the merged conditions from both arrays.
        return Collections.unmodifiableList(conditions);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler
        // treats the path as ending.
        throw (T) thrown;
    }

    // Encoded string constants, decoded once when the class is loaded.
    private static final String[] strings;

    static {
        // Fills nineteen slots in order. The default branch stores slot 0 and then slot 1 is next;
        // case k stores slot k+1. Characters are XORed with five keys cycling by position modulo
        // 5, and the array is published to strings only after case 17 stores slot 18.
        String[] decoded = new String[19];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        outer: while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int index = pos;
                    while (true) {
                        char ch = work[index];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 83;
                                break;
                            case 1:
                                key = 38;
                                break;
                            case 2:
                                key = 105;
                                break;
                            case 3:
                                key = 60;
                                break;
                            default:
                                key = 82;
                                break;
                        }
                        work[index] = (char) (ch ^ key);
                        pos++;
                        // One character is transformed per pass before the completion check.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        index = limit;
                    }
                    state = 1;
                    continue;
                }
                if (limit <= pos) {
                    String result = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[slot] = result;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            target[slot] = result;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            target[slot] = result;
                            target = decoded;
                            slot = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            target[slot] = result;
                            target = decoded;
                            slot = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            target[slot] = result;
                            target = decoded;
                            slot = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            target[slot] = result;
                            target = decoded;
                            slot = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        case 6:
                            target[slot] = result;
                            target = decoded;
                            slot = 8;
                            encoded = "";
                            step = 7;
                            continue outer;
                        case 7:
                            target[slot] = result;
                            target = decoded;
                            slot = 9;
                            encoded = "";
                            step = 8;
                            continue outer;
                        case 8:
                            target[slot] = result;
                            target = decoded;
                            slot = 10;
                            encoded = "";
                            step = 9;
                            continue outer;
                        case 9:
                            target[slot] = result;
                            target = decoded;
                            slot = 11;
                            encoded = "";
                            step = 10;
                            continue outer;
                        case 10:
                            target[slot] = result;
                            target = decoded;
                            slot = 12;
                            encoded = "";
                            step = 11;
                            continue outer;
                        case 11:
                            target[slot] = result;
                            target = decoded;
                            slot = 13;
                            encoded = "";
                            step = 12;
                            continue outer;
                        case 12:
                            target[slot] = result;
                            target = decoded;
                            slot = 14;
                            encoded = "";
                            step = 13;
                            continue outer;
                        case 13:
                            target[slot] = result;
                            target = decoded;
                            slot = 15;
                            encoded = "";
                            step = 14;
                            continue outer;
                        case 14:
                            target[slot] = result;
                            target = decoded;
                            slot = 16;
                            encoded = "";
                            step = 15;
                            continue outer;
                        case 15:
                            target[slot] = result;
                            target = decoded;
                            slot = 17;
                            encoded = "";
                            step = 16;
                            continue outer;
                        case 16:
                            target[slot] = result;
                            target = decoded;
                            slot = 18;
                            encoded = "";
                            step = 17;
                            continue outer;
                        case 17:
                            target[slot] = result;
                            strings = decoded;
                            break outer;
                        default:
                            target[slot] = result;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }
}
