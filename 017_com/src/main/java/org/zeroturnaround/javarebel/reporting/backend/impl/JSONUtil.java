/*
 * Merges several property maps into one JSON object, turning Collection values into JSON arrays so
 * they serialize as arrays.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.jrebel.bundled.org.json.simple.JSONArray;
import com.talnolio.jrebel.bundled.org.json.simple.JSONObject;

import java.util.Collection;
import java.util.Map;

class JSONUtil {

  @SuppressWarnings("unchecked")
  static JSONObject toJSON(Map[] maps) {
    JSONObject json = new JSONObject();
    // A null array or null elements are skipped, so toJSON(null) gives an empty object.
    if (maps != null) {
      // Maps are merged in order, and a key repeated in a later map replaces the earlier value.
      for (Map map : maps) {
        if (map != null) {
          addProperties(json, map);
        }
      }
    }
    return json;
  }

  @SuppressWarnings("unchecked")
  private static JSONObject addProperties(JSONObject json, Map map) {
    Map<String,Object> properties = (Map<String, Object>) map;
    for (Map.Entry<String,Object> e : properties.entrySet()) {
      Object val = e.getValue();
      // Only Collection values are converted, and all other values are stored unchanged.
      if (val instanceof Collection) {
        JSONArray array = new JSONArray();
        array.addAll((Collection<?>) val);
        val = array;
      }
      json.put(e.getKey(), val);
    }
    return json;
  }

}
