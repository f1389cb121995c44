/*
 * Converts org.json trees into plain Java collections by recursion: toMap walks an object's keys
 * and toValue dispatches each value, so nested objects and arrays become HashMaps and ArrayLists
 * at every depth.
 */
package com.belmenia.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns JSON into plain maps and lists: objects become HashMaps, arrays ArrayLists, JSON null null.
 */
class JSONMapper {

    static HashMap<String, Object> toMap(JSONObject json) {
        // A null object maps to null rather than to an empty map.
        if (json == null) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.opt(key)));
        }
        return map;
    }

    private static ArrayList<Object> toList(JSONArray array) {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toValue(array.opt(i)));
        }
        return list;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        } else if (JSONObject.NULL.equals(value)) {
            return null;
        }
        return value;
    }
}
