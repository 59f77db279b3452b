/*
 * Holds one test definition and converts it from JSON with parse and to JSON with toJson. The
 * definition covers audience and restriction criteria, a timestamp, an optional seed and
 * expiration, a label, type, key, weight, priority and variants. parse reads each field by a
 * constant key from the strings table, turns the sentinel -1 for seed and expiration into null,
 * and replaces an empty label or key with a fixed value. toJson writes the fields back, leaving
 * out null optionals, an empty variant list, and a label or key equal to particular constants. The
 * constructor copies the record's timestamp into every metric of each MetricVariant. The record
 * also answers condition queries, accepts a visitor and lists its variants as children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestRecord implements ConditionSource, TimedEntry, VisitableNode {
    /**
     * Copied into every metric of each MetricVariant by the constructor, and always written by
     * toJson.
     */
    private final long timestamp;
    /**
     * -1 when the JSON omits it, since parse reads it with optInt and a default of -1. toJson
     * still writes -1.
     */
    private final int weight;
    /**
     * Same -1 default as weight, and also always written by toJson.
     */
    private final int priority;
    /**
     * null when the JSON has no seed or holds -1, because parse maps -1 to null. A seed of -1
     * therefore can't be kept. toJson writes the seed only when it is non-null.
     */
    private final Long seed;
    /**
     * Audience and restriction criteria each write their own fields straight into the same object
     * in toJson.
     */
    private Criteria audience;
    private Criteria restrictions;
    /**
     * parse never leaves this empty: a missing or empty value becomes strings[17].
     */
    private String label;
    /**
     * May be null, or have a null type name; toJson then leaves the type out.
     */
    private ApptimizeTestType type;
    /**
     * Like label, parse replaces a missing or empty value, here with strings[11].
     */
    private String key;
    /**
     * Stored as passed, without a copy, so getVariants and the constructor's timestamp loop work
     * on the caller's list.
     */
    private List<Variant> variants;
    /**
     * null means no expiration was given, because parse maps a missing value or -1 to null.
     */
    private Long expiration;
    /**
     * Constant JSON keys and fallback values used by parse and toJson, filled once by the static
     * block below.
     */
    private static final String[] strings;

    // Decodes the string table.
    static {
        // 23 slots. The first pass has step -1 and fills slot 0 through the default case. Case k
        // then fills slot k+1, and case 21 fills slot 22 and publishes the table.
        String[] table = new String[23];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int step = -1;
        decode:
        while (true) {
            // Remembers which step produced this pass's value, so the switch can store it in the
            // right slot.
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // A one-character input starts by transforming. Other lengths start at the completion
            // check and alternate with the transform state one character at a time.
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int slot = pos;
                    while (true) {
                        char ch = work[slot];
                        int mask;
                        // The mask cycles with the position modulo 5, so position 5 reuses the
                        // position-0 mask 76 and position 7 reuses 114.
                        switch (pos % 5) {
                            case 0:
                                mask = 76;
                                break;
                            case 1:
                                mask = 35;
                                break;
                            case 2:
                                mask = 114;
                                break;
                            case 3:
                                mask = 60;
                                break;
                            default:
                                mask = 11;
                                break;
                        }
                        work[slot] = (char) (ch ^ mask);
                        pos++;
                        // Any nonempty input makes limit nonzero, so only one character is
                        // transformed before control goes back to the completion check.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        slot = limit;
                    }
                    state = 1;
                    continue;
                }
                // When pos has reached limit, all characters are done. The value is interned and
                // stored, and the next slot is chosen.
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = table;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = table;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = table;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = table;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = table;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = table;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = table;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            target = table;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue decode;
                        case 8:
                            target[index] = value;
                            target = table;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue decode;
                        case 9:
                            target[index] = value;
                            target = table;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue decode;
                        case 10:
                            target[index] = value;
                            target = table;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue decode;
                        case 11:
                            target[index] = value;
                            target = table;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue decode;
                        case 12:
                            target[index] = value;
                            target = table;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue decode;
                        case 13:
                            target[index] = value;
                            target = table;
                            index = 15;
                            encoded = "";
                            step = 14;
                            continue decode;
                        case 14:
                            target[index] = value;
                            target = table;
                            index = 16;
                            encoded = "";
                            step = 15;
                            continue decode;
                        case 15:
                            target[index] = value;
                            target = table;
                            index = 17;
                            encoded = "";
                            step = 16;
                            continue decode;
                        case 16:
                            target[index] = value;
                            target = table;
                            index = 18;
                            encoded = "";
                            step = 17;
                            continue decode;
                        case 17:
                            target[index] = value;
                            target = table;
                            index = 19;
                            encoded = "";
                            step = 18;
                            continue decode;
                        case 18:
                            target[index] = value;
                            target = table;
                            index = 20;
                            encoded = "";
                            step = 19;
                            continue decode;
                        case 19:
                            target[index] = value;
                            target = table;
                            index = 21;
                            encoded = "";
                            step = 20;
                            continue decode;
                        case 20:
                            target[index] = value;
                            target = table;
                            index = 22;
                            encoded = "";
                            step = 21;
                            continue decode;
                        case 21:
                            target[index] = value;
                            // The table becomes visible through strings only once its last slot is
                            // filled.
                            strings = table;
                            break decode;
                        default:
                            target[index] = value;
                            target = table;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    /**
     * Stores every argument as given. It then walks the variants (so the list must not be null)
     * and sets each metric of every MetricVariant to this record's timestamp. Other variant types
     * are left untouched. The Metric objects are changed in place, so anything else holding them
     * sees the new timestamp.
     */
    public TestRecord(Criteria audience,
                      Criteria restrictions,
                      long timestamp,
                      Long seed,
                      String label,
                      ApptimizeTestType type,
                      String key,
                      List<Variant> variants,
                      Long expiration,
                      int weight,
                      int priority) {

        this.audience = audience;
        this.restrictions = restrictions;
        this.timestamp = timestamp;
        this.seed = seed;
        this.label = label;
        this.type = type;
        this.key = key;
        this.variants = variants;
        this.expiration = expiration;
        this.weight = weight;
        this.priority = priority;

        for (Variant variant: variants) {
            if (variant instanceof MetricVariant) {
                MetricVariant cf = (MetricVariant)variant;
                for (Metric im: cf.getMetricSet().metrics) {
                    im.setTimestamp(timestamp);
                }
            }
        }
    }

    /**
     * Builds a record from one JSON object. Only the timestamp at strings[18] is required: getLong
     * throws JSONException if it is missing or not numeric. Every other field goes through an opt*
     * call with a fallback. Malformed variant entries also throw and abort the whole parse.
     */
    public static TestRecord parse(JSONObject rec, SettingsProvider parent) throws JSONException {
        Criteria audience = Criteria.fromJson(rec, parent);
        Criteria filters = Criteria.fromJson(rec, parent);
        long timestamp = rec.getLong(strings[18]);
        int priority = rec.optInt(strings[20], -1);
        int weight = rec.optInt(strings[22], -1);

        // optLong returns -1 both for a missing key and for a stored -1, and either case becomes
        // null. For example, absent gives null while 42 stays 42.
        Long seed = rec.optLong(strings[13], -1L);
        if (seed == -1L) {
            seed = null;
        }

        // org.json's optString returns an empty string for a missing key, so absent and empty
        // labels both fall back to strings[17].
        String label = rec.optString(strings[19]);
        if (label == null || "".equals(label)) {
            label = strings[17];
        }

        // A missing type key hands ParseName an empty string.
        ApptimizeTestType type = ApptimizeTestType.ParseName(rec.optString(strings[14]));

        String key = rec.optString(strings[12]);
        if (key == null || "".equals(key)) {
            key = strings[11];
        }

        // Variants come from two arrays, first the one at strings[21] and then the one at
        // strings[16], and keep that order in the list. A missing array adds nothing.
        List<Variant> variants = new ArrayList<Variant>();
        addVariants(variants, rec, strings[21], parent);
        addVariants(variants, rec, strings[16], parent);

        // Same sentinel scheme as the seed: absent or -1 becomes null, and any other number is
        // kept.
        Long expiration = rec.optLong(strings[15], -1);
        if (expiration == -1) {
            expiration = null;
        }

        return new TestRecord(audience, filters, timestamp, seed, label, type, key, variants, expiration, weight, priority);
    }

    /**
     * Appends one Variant per array element, in array order. getJSONObject throws JSONException if
     * an element is not an object, so one bad element fails the caller.
     */
    private static void addVariants(List<Variant> variants, JSONObject rec, String keyName, SettingsProvider parent)
            throws JSONException {
        JSONArray jvariants = rec.optJSONArray(keyName);
        if(jvariants != null) {
            for (int i = 0; i < jvariants.length(); i++) {
                JSONObject jvariant = jvariants.getJSONObject(i);
                variants.add(Variant.fromJson(jvariant, parent));
            }
        }
    }

    /**
     * Lets both criteria write their fields into res first. It then adds timestamp, weight and
     * priority unconditionally, and each other field only when it holds a value worth writing.
     * Keys written by the criteria can be overwritten by the puts that follow if they collide.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject res = new JSONObject();

        audience.toJson(res);
        restrictions.toJson(res);

        res.put(strings[8], timestamp);
        res.put(strings[9], weight);
        res.put(strings[7], priority);
        // A null seed leaves the key out entirely instead of writing a JSON null.
        if (seed != null) {
            res.put(strings[4], seed);
        }

        // The label is written only when it differs from the constant at strings[10].
        if (!label.equals(strings[10])) {
            res.put(strings[6], label);
        }

        // Both the type and its name must be non-null for the type to be written.
        if (type != null && type.getTypeName() != null) {
            res.put(strings[0], type.getTypeName());
        }

        // The key is written only when it differs from the constant at strings[2].
        if (! key.equals(strings[2])) {
            res.put(strings[5], key);
        }

        // An empty variant list writes no array at all rather than an empty one. Variants are
        // serialized in list order.
        if (! variants.isEmpty()) {
            JSONArray jvariants = new JSONArray();
            for (Variant variant: variants) {
                jvariants.put(variant.toJson());
            }
            res.put(strings[1], jvariants);
        }

        if (expiration != null) {
            res.put(strings[3], expiration);
        }

        return res;
    }

    public String getLabel() {
        return label;
    }

    public Long getSeed() {
        return seed;
    }

    public ApptimizeTestType getType() {
        return type;
    }

    /**
     * Returns the stored list itself, so changes made through it change this record.
     */
    public List<Variant> getVariants() {
        return variants;
    }

    @Override
    public List<RuleCondition> getAudienceConditions() {
        return audience.getItems();
    }

    @Override
    public List<RuleCondition> getRestrictionConditions() {
        return restrictions.getItems();
    }

    /**
     * Boxes the primitive timestamp for the TimedEntry interface; getPrimitiveTimestamp returns it
     * without boxing.
     */
    @Override
    public Long getTimestamp() {
        return timestamp;
    }

    public long getPrimitiveTimestamp() { return timestamp; }

    public int getWeight() {
        return weight;
    }

    public int getPriority() {
        return priority;
    }

    public String getKey() {
        return key;
    }

    public Long getExpiration() {
        return expiration;
    }

    /**
     * Passes only the audience conditions, not the restriction conditions, through
     * RuleCondition.filterMatching for the given snapshot, and serializes the resulting set.
     */
    @Override
    public JSONArray getMatchingConditionsJson(ConfigSnapshot conditionMatchingType) throws JSONException {
        final Set<RuleCondition> lfs = RuleCondition.filterMatching(this.getAudienceConditions(), conditionMatchingType);
        return RuleCondition.toJsonArrayFor(lfs, conditionMatchingType);
    }

    /**
     * The counterpart of the method above: the audience conditions go through filterNotMatching,
     * and the restrictions are again not consulted.
     */
    @Override
    public JSONArray getNonMatchingConditionsJson(ConfigSnapshot conditionMatchingType) throws JSONException {
        final Set<RuleCondition> lfs = RuleCondition.filterNotMatching(this.getAudienceConditions(), conditionMatchingType);
        return RuleCondition.toJsonArrayFor(lfs, conditionMatchingType);
    }

    /**
     * Double dispatch: the visitor's visitTestRecord does the work and decides the returned flag.
     */
    @Override
    public boolean accept(Visitor lookup) {
        return lookup.visitTestRecord(this);
    }

    /**
     * Copies the variants into a new list and wraps it as unmodifiable, so callers can't add or
     * remove this record's variants through it. The Variant objects themselves are still shared.
     */
    @Override
    public List<VisitableNode> getChildren() {
        return Collections.<VisitableNode>unmodifiableList(new ArrayList<VisitableNode>(getVariants()));
    }
}
