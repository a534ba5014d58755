// Stand-in for the JDeveloper platform class oracle.javatools.data.HashStructure (no registry serves it); JDeveloper hands in the real one.
// A tree of named values, kept here in a map.
package oracle.javatools.data;

import java.util.HashMap;
import java.util.Map;

public class HashStructure {
  private final Map<String, Object> values = new HashMap<String, Object>();

  public String getString(String key, String defaultValue) {
    Object value = values.get(key);
    return value instanceof String ? (String) value : defaultValue;
  }

  public void putString(String key, String value) {
    values.put(key, value);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    Object value = values.get(key);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  HashStructure getOrCreateHashStructure(String key) {
    Object value = values.get(key);
    if (!(value instanceof HashStructure)) {
      value = new HashStructure();
      values.put(key, value);
    }
    return (HashStructure) value;
  }
}
