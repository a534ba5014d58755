package com.talnolio.javarebel.idea.plugin.settings;

import java.util.HashMap;
import java.util.Map;

/**
 * String key/value store kept inside the persisted IntelliJ settings (application settings and facet
 * configuration). The persisted state reads and replaces the whole map.
 */
public class IntelliJStorage {

  private final Map<String, String> values = new HashMap<String, String>();

  public synchronized Map<String, String> getCopy() {
    return new HashMap<String, String>(values);
  }

  public synchronized void setValues(Map<String, String> newValues) {
    values.clear();
    if (newValues != null) {
      values.putAll(newValues);
    }
  }

  public synchronized String get(String key) {
    return values.get(key);
  }

  public synchronized void put(String key, String value) {
    values.put(key, value);
  }
}
