/*
 * Merges the given maps into one JSONObject. Null arrays and null maps are skipped, and later maps
 * overwrite earlier keys.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.jrebel.bundled.org.json.simple.JSONArray;
import com.talnolio.jrebel.bundled.org.json.simple.JSONObject;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Utility class for converting maps to a JSON object.
 */
class JSONUtil {

  static JSONObject toJSON(Map<String, Object>... array) {
    JSONObject jsonObject = new JSONObject();
    if (array != null) {
      for (Map<String, Object> input : array) {
        if (input != null) {
          addProperties(jsonObject, input);
        }
      }
    }
    return jsonObject;
  }

  private static <T> JSONObject addProperties(JSONObject json, Map<String, T> input) {
    for (Entry<String, T> next : input.entrySet()) {
      Object value = next.getValue();
      // Collections such as a Set are copied into a JSONArray. Other values, nested maps included,
      // are stored as they are.
      if (value instanceof Collection) {
        JSONArray array = new JSONArray();
        array.addAll((Collection<? extends Object>)value);
        value = array;
      }
      json.put(next.getKey(), value);
    }
    return json;
  }
}
