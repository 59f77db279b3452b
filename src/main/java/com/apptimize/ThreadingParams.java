/*
 * Fills a HashMap with a threading model's six values, its name and the HookRegistry status, once,
 * in the constructor. The keys come from the decoded STRINGS table, so callers can read or
 * serialize the result as an ordinary String-to-Object map.
 */
package com.apptimize;

import java.util.HashMap;

class ThreadingParams extends HashMap<String, Object> {
    final String modelName;
    final ThreadingModel model;
    /**
     * The keys are decoded once at class load. Each table index maps to a value only through the
     * put calls in the constructor, not through the order of the table.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    ThreadingParams(ThreadingModel model, String modelName) {
        this.model = model;
        this.modelName = modelName;

        final boolean D = Apptimize.D;
        // Each ThreadingModel accessor takes the model as an argument. The values are copied into
        // the map at construction and are not refreshed if the model changes later.
        put(STRINGS[2], ThreadingModel.firstOf(this.model));
        put(STRINGS[5], ThreadingModel.secondOf(this.model));
        put(STRINGS[1], ThreadingModel.thirdOf(this.model));
        put(STRINGS[3], ThreadingModel.fourthOf(this.model));
        put(STRINGS[4], this.modelName);
        put(STRINGS[7], ThreadingModel.fifthOf(this.model));
        put(STRINGS[6], ThreadingModel.sixthOf(this.model));
        // The HookRegistry status is sampled once, when this object is built.
        put(STRINGS[0], HookRegistry.getStatus());
        // When Apptimize.D is set, each construction toggles the global AbstractTask.flag, which
        // the SettingsProvider constructor reads.
        if (D) AbstractTask.flag = !AbstractTask.flag;
    }

    // Reverses the per-character XOR applied to the stored strings
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 89;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
