/*
 * Holds Items that are read from, or written to, a JSON array whose elements are themselves arrays
 * handed to Item.fromJson. createEmpty and fromJson are the only ways to build one, and toJson
 * writes the items back in list order. getItems returns the stored list itself, so changes made
 * through it show up in later toJson output.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemList {
    private List<Item> items;

    private ItemList(List<Item> items) {
        this.items = items;
    }

    public static ItemList createEmpty() {
        return new ItemList(new ArrayList<Item>());
    }

    public static ItemList fromJson(JSONArray array) throws JSONException {
        int flag = Constants.flowFlag;
        ArrayList<Item> items = new ArrayList<Item>();
        int i = 0;
        while (i != array.length()) {
            items.add(Item.fromJson(array.getJSONArray(i)));
            i++;
            if (flag != 0) break;
        }
        return new ItemList(items);
    }

    public JSONArray toJson() {
        int flag = Constants.flowFlag;
        JSONArray array = new JSONArray();
        for (Item item : this.items) {
            array.put(item.toJson());
            if (flag != 0) break;
        }
        return array;
    }

    public List<Item> getItems() {
        return this.items;
    }
}
