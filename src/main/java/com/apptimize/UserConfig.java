/*
 * Holds a user configuration parsed from JSON: a list of rules, audience and variable criteria,
 * and a list of experiment sessions, all fixed after construction. fromJson builds it, toJson
 * writes it back, and the getters and accept expose it to visitor code. computeBucket turns the
 * rules plus a key into a 30-bit bucket number. Each rule adds an inner hash of either its name or
 * the key bytes to an outer digest, and the last four bytes of that digest give the result. Any
 * failure along that path is logged and yields null.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserConfig implements Node, VisitableNode {
    private static final String TAG = UserConfig.class.getSimpleName();

    /** Encoded string table, decoded once when the class is loaded. */
    private static final String[] STRINGS = decodeAll(
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "");

    /**
     * Order matters, because computeBucket hashes the rules in this order, so reordering them
     * changes the bucket.
     */
    private final List<Rule> rules;
    private final Criteria audience;
    private final Criteria variables;
    private final List<Experiment> sessions;

    /**
     * The lists are wrapped read-only; fromJson hands over fresh lists and keeps no reference to
     * them.
     */
    private UserConfig(final List<Rule> rules,
                       final Criteria audience,
                       final Criteria variables,
                       final List<Experiment> sessions) {
        this.rules = Collections.unmodifiableList(rules);
        this.audience = audience;
        this.variables = variables;
        this.sessions = Collections.unmodifiableList(sessions);
    }

    /**
     * Each character is XORed with keyAt of its index, so the key repeats every five characters,
     * and each result is interned.
     */
    private static String[] decodeAll(final String... encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ keyAt(j));
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Example: index 7 gives 7 % 5 = 2, which selects 22.
     */
    private static int keyAt(final int index) {
        switch (index % 5) {
            case 0:
                return 30;
            case 1:
                return 120;
            case 2:
                return 22;
            case 3:
                return 64;
            default:
                return 49;
        }
    }

    /**
     * A missing rules or sessions array yields an empty list rather than an error, but an element
     * that is not an object makes getJSONObject throw JSONException.
     */
    public static UserConfig fromJson(final JSONObject jsonObject, final SettingsProvider tracker) throws JSONException {
        final List<Rule> exemplarRules = new ArrayList<>();

        final JSONArray exemplarArray = jsonObject.optJSONArray(STRINGS[2]);
        if (null != exemplarArray) {
            for (int i = 0; i < exemplarArray.length(); ++i) {
                exemplarRules.add(Rule.fromJson(exemplarArray.getJSONObject(i)));
            }
        }

        final Criteria audience = Criteria.fromJson(jsonObject, tracker);
        final Criteria variables = Criteria.fromJson(jsonObject, tracker);

        final List<Experiment> sessions = new ArrayList<>();
        final JSONArray sessionsJsonArray = jsonObject.optJSONArray(STRINGS[3]);
        if (null != sessionsJsonArray) {
            for (int i = 0; i < sessionsJsonArray.length(); ++i) {
                sessions.add(Experiment.fromJson(sessionsJsonArray.getJSONObject(i), tracker));
            }
        }

        return new UserConfig(exemplarRules, audience, variables, sessions);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // Empty lists are left out entirely instead of being written as empty arrays, so their key
        // is absent from the output.
        if (!rules.isEmpty()) {
            JSONArray rulesToJson = new JSONArray();
            for (Rule rule : rules) {
                rulesToJson.put(rule.toJson());
            }
            json.put(STRINGS[14], rulesToJson);
        }

        // Both criteria write their fields into the same object that holds the arrays.
        audience.toJson(json);
        variables.toJson(json);

        if (!sessions.isEmpty()) {
            JSONArray sessionsToJson = new JSONArray();
            for (Experiment session : sessions) {
                sessionsToJson.put(session.toJson());
            }
            json.put(STRINGS[15], sessionsToJson);
        }

        return json;
    }

    /**
     * A non-null plainKey takes precedence over secretKey and is hashed as encoded text; otherwise
     * secretKey is read as a hex string and decoded to bytes. The result lies in 0 to 1073741823,
     * and null means there are no rules or a failure was caught.
     */
    public Integer computeBucket(final String secretKey, final String plainKey) {
        // With no rules there is nothing to hash, so no bucket is given.
        if (rules.isEmpty()) {
            Logger.debug(TAG, STRINGS[6]);
            return null;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(STRINGS[5]);
            String digestInput;
            if (plainKey != null) {
                digestInput = buildDigestInput(STRINGS[13], plainKey.getBytes(STRINGS[12]), messageDigest);
            } else {
                digestInput = buildDigestInput(secretKey, hexToBytes(secretKey), messageDigest);
            }
            // buildDigestInput has to run first, because it is what feeds the outer digest.
            byte[] digest = messageDigest.digest();
            // The last four digest bytes read big-endian, limited to 30 bits.
            int i = digest.length - 4;
            // Example: last bytes FF 00 00 01 form 0xFF000001, and the mask clears the top two
            // bits to give 0x3F000001 = 1056964609, which also keeps the int non-negative.
            int bucket = (((digest[i + 3] & 0xff) << 0) | ((digest[i + 2] & 0xff) << 8) | ((digest[i + 1] & 0xff) << 16) | ((digest[i + 0] & 0xff) << 24)) & 0x3fffffff;
            Logger.debug(TAG, STRINGS[4] + digestInput + STRINGS[8] + String.valueOf(bucket));
            return bucket;
        } catch (final NoSuchAlgorithmException e) {
            Logger.error(TAG, STRINGS[7], e);
        } catch (final UnsupportedEncodingException e) {
            Logger.error(TAG, STRINGS[9], e);
        } catch (final IllegalArgumentException e) {
            Logger.debug(TAG, STRINGS[10] + e.getMessage());
        } catch (final RuleException e) {
            Logger.debug(TAG, STRINGS[11] + e.getMessage());
        }
        return null;
    }

    /**
     * Returns a readable trace of what was hashed, used only in the debug log; the outer digest
     * itself is updated in place.
     */
    private String buildDigestInput(String secretKey, byte[] secretKeyBytes, final MessageDigest messageDigest)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, RuleException {
        String digestInput = "";
        final MessageDigest partialMessageDigest = MessageDigest.getInstance(STRINGS[20]);
        for (Rule rule : rules) {
            if (rule instanceof NamedRule) {
                String namedRule = ((NamedRule) rule).getName();
                partialMessageDigest.update(namedRule.getBytes(STRINGS[16]));
                // digest() also resets partialMessageDigest, so each rule's inner hash covers only
                // its own bytes.
                messageDigest.update(partialMessageDigest.digest());
                digestInput += namedRule + STRINGS[18];
            } else if (rule instanceof HashedRule) {
                // Every hashed rule adds the same inner hash, since all of them use the same key
                // bytes.
                partialMessageDigest.update(secretKeyBytes);
                messageDigest.update(partialMessageDigest.digest());
                digestInput += secretKey + STRINGS[17];
            } else {
                // Any other rule type aborts the whole bucket; computeBucket logs the exception
                // and returns null.
                throw new RuleException(STRINGS[19] + rule);
            }
        }
        return digestInput;
    }

    static private byte[] hexToBytes(final String hex) {
        final String hexNoSep = hex.replace("", "");
        final int hexLength = hexNoSep.length();
        if (hexLength % 2 != 0) {
            throw new IllegalArgumentException(STRINGS[0] + hexNoSep);
        }
        // Example: "0aff" gives two bytes, 0*16+10 = 10 and 15*16+15 = 255, and 255 is stored as
        // (byte) -1.
        byte[] out = new byte[hexLength / 2];
        for (int i = 0; i < hexLength; i += 2) {
            final int msn = hexDigit(hexNoSep.charAt(i));
            final int lsn = hexDigit(hexNoSep.charAt(i + 1));
            // Character.digit returns -1 for anything that is not a base-16 digit; upper and lower
            // case both count as digits.
            if (msn == -1 || lsn == -1) {
                throw new IllegalArgumentException(STRINGS[1] + hexNoSep);
            }
            byte v = (byte) (16 * msn + lsn);
            out[i / 2] = v;
        }
        return out;
    }

    static private int hexDigit(char c) {
        return Character.digit(c, 16);
    }

    @Override
    public List<RuleCondition> getAudiences() {
        return audience.getItems();
    }

    @Override
    public List<RuleCondition> getVariables() {
        return variables.getItems();
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visitUserConfig(this);
    }

    @Override
    public List<VisitableNode> getSessions() {
        // Returns a fresh read-only copy, widening the element type to VisitableNode.
        return Collections.unmodifiableList(new ArrayList<VisitableNode>(sessions));
    }
}
