/*
 * Record of an sdk configuration together with a token and a name, read from and written to JSON.
 * parseList builds records from an array and keeps only those whose stored device id matches the
 * current device, logging the others. toJsonArray writes records back through EntryJson.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionRecord {
    private static final String TAG = VersionRecord.class.getSimpleName();

    /**
     * Shared static value that parseList, toJsonArray and the EntryJson constructor read as a
     * flag.
     */
    public static int counter = 0;

    public final ConfigResponse sdk;
    public final String token;
    public final String name;

    /**
     * Private, so records are created only through fromJson.
     */
    private VersionRecord(ConfigResponse sdk, String token, String name) {
        this.sdk = sdk;
        this.token = token;
        this.name = name;
    }

    public static VersionRecord fromJson(JSONObject json) throws JSONException {
        // Reads one nested object and two strings by keys from the table. A missing key or a wrong
        // type makes org.json throw JSONException.
        return new VersionRecord(ConfigResponse.fromJson(json.getJSONObject(strings[3])), json.getString(strings[2]), json.getString(strings[1]));
    }

    public JSONObject toJson() throws JSONException {
        return new EntryJson(this);
    }

    /**
     * Records are kept in array order. An incompatible record is dropped instead of failing the
     * parse, but any JSONException while reading aborts the whole list. With a nonzero counter,
     * only the first element is examined.
     */
    public static List<VersionRecord> parseList(JSONArray jsonArray) throws JSONException {
        int flag = counter;
        ArrayList list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            VersionRecord record = fromJson(jsonArray.getJSONObject(i));
            if (record.isCompatible()) {
                list.add(record);
            }
            if (flag != 0) {
                return list;
            }
        }
        return list;
    }

    public static JSONArray toJsonArray(List<VersionRecord> list) throws JSONException {
        int flag = counter;
        // With a nonzero counter, only the first record is written before returning.
        JSONArray array = new JSONArray();
        for (VersionRecord versionRecord : list) {
            array.put(versionRecord.toJson());
            if (flag != 0) {
                return array;
            }
        }
        return array;
    }

    public boolean isCompatible() {
        // The stored sdk device id must equal the current DeviceId.get() value; for example, a
        // record saved on another device is rejected.
        if (this.sdk.deviceId.equals(DeviceId.get())) {
            return true;
        }
        // Logs the current id and then the stored id through a format string from the table.
        Logger.info(TAG, String.format(strings[0], DeviceId.get(), this.sdk.deviceId));
        return false;
    }

    /**
     * Key and format table, built by XORing each character with one of five keys chosen by its
     * index modulo 5.
     */
    private static final String[] strings;
    static {
        String[] encoded = {"", "", "", ""};
        String[] s = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] data = encoded[n].toCharArray();
            int j = data.length;
            for (int k = 0; j > k; k++) {
                char c = data[k];
                switch (k % 5) {
                    case 0:
                        c ^= 108;
                        break;
                    case 1:
                        c ^= 85;
                        break;
                    case 2:
                        c ^= 22;
                        break;
                    case 3:
                        c ^= 53;
                        break;
                    default:
                        c ^= 114;
                        break;
                }
                data[k] = c;
            }
            s[n] = new String(data).intern();
        }
        strings = s;
    }
}
