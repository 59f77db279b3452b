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

    public static ItemList fromJson(JSONArray jSONArray) throws JSONException {
        int flag = Constants.flowFlag;
        ArrayList<Item> arrayList = new ArrayList<Item>();
        int i = 0;
        while (i != jSONArray.length()) {
            arrayList.add(Item.fromJson(jSONArray.getJSONArray(i)));
            i++;
            if (flag != 0) break;
        }
        return new ItemList(arrayList);
    }

    public JSONArray toJson() {
        int flag = Constants.flowFlag;
        JSONArray jSONArray = new JSONArray();
        for (Item item : this.items) {
            jSONArray.put(item.toJson());
            if (flag != 0) break;
        }
        return jSONArray;
    }

    public List<Item> getItems() {
        return this.items;
    }
}
