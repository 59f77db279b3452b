package com.apptimize;

import java.util.HashMap;

class ThreadingParams extends HashMap<String, Object> {
    final String modelName;
    final ThreadingModel model;
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    ThreadingParams(ThreadingModel model, String modelName) {
        this.model = model;
        this.modelName = modelName;

        final boolean D = Apptimize.D;
        put(STRINGS[2], ThreadingModel._access$000(this.model));
        put(STRINGS[5], ThreadingModel._access$100(this.model));
        put(STRINGS[1], ThreadingModel._access$200(this.model));
        put(STRINGS[3], ThreadingModel._access$300(this.model));
        put(STRINGS[4], this.modelName);
        put(STRINGS[7], ThreadingModel._access$400(this.model));
        put(STRINGS[6], ThreadingModel._access$500(this.model));
        put(STRINGS[0], HookRegistry.getStatus());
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
