// Stand-in for the maker's utils module (not served by any registry): a map as a JSONObject.
package com.obrinex.utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryUtils {
    /**
     * Throws when JSON refuses a value, such as a NaN double.
     */
    public static JSONObject toJSONObject(Map<String, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }
}
