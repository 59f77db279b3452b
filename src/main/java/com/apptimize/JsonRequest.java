/*
 * Request whose response body is parsed as a JSON object by the ResourceLoader. The constructor
 * builds the request text from a format string, two caller values and a random number, then logs
 * it.
 */
package com.apptimize;

import java.io.InputStream;

import org.json.JSONObject;

class JsonRequest extends ResponseReader<JSONObject> {
    final ResourceLoader loader;

    public JsonRequest(ResourceLoader loader, String firstValue, String lastValue) {
        super(loader, null);
        boolean flag = ResourceLoader.branchFlag;
        this.loader = loader;
        // A non-null Config.requestFormat takes precedence over the default format in the table.
        String format = Config.requestFormat == null ? strings[1] : Config.requestFormat;
        // Widening to long before Math.abs keeps the result non-negative even for
        // Integer.MIN_VALUE, which gives 2147483648. With int alone it would stay negative. The
        // format receives the first value, this number and the last value, in that order.
        first = String.format(format, firstValue, Math.abs((long) loader.random.nextInt()), lastValue);
        // Fills the inherited field from the table.
        fourth = strings[2];
        Logger.info(ResourceLoader.tag, strings[0] + first);
        if (flag) {
            FlagHolder.toggle = !FlagHolder.toggle;
        }
    }

    @Override
    public JSONObject read(InputStream in) {
        // Parsing is handed to the loader, so its behaviour on malformed input decides what this
        // returns.
        return loader.readJson(in);
    }

    /**
     * Message and format table, built by XORing each character with one of five keys chosen by its
     * index modulo 5.
     */
    private static final String[] strings;
    static {
        String[] encoded = {"", "", ""};
        String[] s = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] data = encoded[n].toCharArray();
            int j = data.length;
            for (int k = 0; j > k; k++) {
                char c = data[k];
                switch (k % 5) {
                    case 0:
                        c ^= 120;
                        break;
                    case 1:
                        c ^= 73;
                        break;
                    case 2:
                        c ^= 5;
                        break;
                    case 3:
                        c ^= 11;
                        break;
                    default:
                        c ^= 73;
                        break;
                }
                data[k] = c;
            }
            s[n] = new String(data).intern();
        }
        strings = s;
    }
}
