/*
 * An Action that holds a name and a value, built either directly or from JSON, written back to
 * JSON and shown in toString. Its keys and text fragments come from an eight-entry table, filled
 * in index order 0 to 7 by the static block: each character is XORed with a five-entry key chosen
 * by its position modulo 5, and the result is interned. ChangeEntry.flag is a shared static that
 * decides whether parsed fields are kept. toString may flip that flag, so calling toString can
 * change how later objects parse.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedValue extends Action {

    private static final String[] strings;
    static {
        String[] ss = new String[8];
        String[] ss_ = ss;
        int ss_i = 0;
        String s = "";
        int i = -1;
        l1:
        while (true) {
            int j = i;
            char[] chars = s.toCharArray();
            int length;
            int i2 = (length = chars.length) == 1 ? 0 : 1;
            int i3 = 0;
            while (true) {
                if (i2 == 0) {
                    char[] chars_ = chars;
                    int chars_i = i3;
                    while (true) {
                        char c = chars_[chars_i];
                        char c2;
                        switch (i3 % 5) {
                            case 0:
                                c2 = 'k';
                                break;
                            case 1:
                                c2 = '?';
                                break;
                            case 2:
                                c2 = '^';
                                break;
                            case 3:
                                c2 = 'J';
                                break;
                            default:
                                c2 = '7';
                                break;
                        }
                        chars_[chars_i] = (char) (c ^ c2);
                        i3 += 1;
                        if (length == 0) {
                            chars_ = chars;
                            chars_i = length;
                        } else {
                            break;
                        }
                    }
                    i2 = 1;
                } else if (length > i3) {
                    i2 = 0;
                } else {
                    String intern = new String(chars).intern();
                    switch (j) {
                        case 0:
                            ss_[ss_i] = intern;
                            ss_ = ss;
                            ss_i = 2;
                            s = "";
                            i = 1;
                            break;
                        case 1:
                            ss_[ss_i] = intern;
                            ss_ = ss;
                            ss_i = 3;
                            s = "";
                            i = 2;
                            break;
                        case 2:
                            ss_[ss_i] = intern;
                            ss_ = ss;
                            ss_i = 4;
                            s = "";
                            i = 3;
                            break;
                        case 3:
                            ss_[ss_i] = intern;
                            ss_ = ss;
                            ss_i = 5;
                            s = "";
                            i = 4;
                            break;
                        case 4:
                            ss_[ss_i] = intern;
                            ss_ = ss;
                            ss_i = 6;
                            s = "";
                            i = 5;
                            break;
                        case 5:
                            ss_[ss_i] = intern;
                            ss_ = ss;
                            ss_i = 7;
                            s = "";
                            i = 6;
                            break;
                        case 6:
                            ss_[ss_i] = intern;
                            break l1;
                        default:
                            ss_[ss_i] = intern;
                            ss_ = ss;
                            ss_i = 1;
                            s = "";
                            i = 0;
                            continue l1;
                    }
                    continue l1;
                }
            }
        }
        strings = ss;
    }

    /**
     * Either field may be null. The direct constructor accepts null, and the JSON constructor
     * yields null for null data or when ChangeEntry.flag is true.
     */
    private final String name;
    private final String value;

    public NamedValue(String name, String value) {
        // Passes null to Action, so none of the superclass state that would come from JSON is set.
        super(null);
        this.name = name;
        this.value = value;
    }


    /**
     * getString throws JSONException when a key is missing or null, so both keys must be present.
     * Null data skips parsing and leaves both fields null.
     */
    public NamedValue(JSONObject data) throws JSONException {
        super(data);

        String name = data != null ? data.getString(strings[1]) : null;
        String value = data != null ? data.getString(strings[0]) : null;
        // The flag is read only after parsing, so the JSON is still checked for both keys before
        // the values are dropped.
        if (ChangeEntry.flag) {
            name = null;
            value = null;
        }
        this.name = name;
        this.value = value;
    }

    @Override
    public void writeJson(JSONObject data) throws JSONException {
        // The superclass fields are written first, then the name and the value under their own
        // table keys.
        super.writeJson(data);
        data.put(strings[2], this.name);
        data.put(strings[3], this.value);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        // The value comes before the name in the output, and each null field is replaced by its
        // own placeholder entry (strings[7] for the value, strings[5] for the name). debugEnabled
        // is read before super.prepare() runs, and it is this captured value that gets negated.
        boolean debugEnabled = ChangeEntry.flag;
        super.prepare();
        String string = super.toString() + strings[4] + (this.value == null ? strings[7] : this.value) + strings[6] + (this.name == null ? strings[5] : this.name);
        // When AbstractTask.flag is true, ChangeEntry.flag is set to the inverse of its value at
        // entry. This changes whether JSON constructors called afterwards keep their fields.
        if (AbstractTask.flag) {
            ChangeEntry.flag = !debugEnabled;
        }
        return string;
    }



}
