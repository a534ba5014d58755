package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A set of utilities useful for all classes that use metadata
 * maps for Bugsnag reports.
 */
public class MetadataUtils {

  /**
   * Put a value into the map, converting maps, arrays and lists
   * (also nested ones) into their JSON counterparts.
   *
   * @param m   the map to add to
   * @param key the key
   * @param v   the value
   */
  @SuppressWarnings("unchecked")
  public static void putSafely(JsonMap m, String key, Object v) {
    try {
      // Values are sanitized before storing, so nested Maps, arrays and Lists become JsonMap and
      // JsonList.
      m.put(key, sanitize(v));
    } catch(JsonException e) {
      // A rejected value is printed to stderr and not stored; callers never see the failure.
      e.printStackTrace(System.err);
    }
  }

  /**
   * Sets the key to the value if it's not null, removes
   * the key from the map if the value is null.
   *
   * @param map   the map
   * @param key   the key
   * @param value the value
   */
  public static void putOrRemove(JsonMap map, String key, Object value) {
    if (value != null) {
      putSafely(map, key, value);
    } else {
      map.remove(key);
    }
  }

  /**
   * Recursively removes any keys containing any of the redactedKeys.
   * The values associated with matching keys are replaced with "[FILTERED]".
   *
   * @param map          the map to redact
   * @param redactedKeys the keys forbidden from this map
   */
  @SuppressWarnings("unchecked")
  public static void redact(JsonMap map, String[] redactedKeys) {
    // A null map is ignored, so recursion on absent tabs is harmless.
    if (map == null) return;

    Iterator it = map.keys();
    while (it.hasNext()) {
      String k = (String) it.next();

      // Matching is by substring: redacting "password" also filters "db_password_hint". A map
      // under a matching key is replaced whole, not searched.
      if (MetadataUtils.matchesAny(k, redactedKeys)) {
        putSafely(map, k, "[FILTERED]");
        continue;
      }

      Object v = map.find(k);
      if (v != null && v instanceof JsonMap) {
        MetadataUtils.redact((JsonMap) v, redactedKeys);
      }
    }
  }

  /**
   * Recursively copies a map using the same puts as putSafely.
   *
   * @param input the map to copy
   * @return a deep copy of the input
   */
  @SuppressWarnings("unchecked")
  public static JsonMap deepCopy(JsonMap input) {
    if (input == null) return null;

    JsonMap output = new JsonMap();

    Iterator it = input.keys();
    while (it.hasNext()) {
      String k = (String) it.next();
      Object v = input.find(k);

      if (v != null) {
        if (v instanceof JsonMap) {
          v = deepCopy((JsonMap) v);
        }
        MetadataUtils.putSafely(output, k, v);
      }
    }
    return output;
  }

  /**
   * Recursively copies all the values in the map with the new map winning
   * in the case of a key clash.
   *
   * @param existingMap the map to copy to
   * @param newMap      the map to copy from
   */
  @SuppressWarnings("unchecked")
  public static void mergeInto(JsonMap existingMap, JsonMap newMap) {
    if (existingMap == null || newMap == null) return;

    Iterator it = newMap.keys();
    while (it.hasNext()) {
      String k = (String) it.next();
      Object newV = newMap.find(k);

      // Null values in the new map never erase existing entries.
      if (newV == null) continue;

      Object oldV = existingMap.find(k);
      // Only a map-on-map clash recurses; otherwise the new value replaces the old, e.g. a map
      // over a string.
      if (oldV == null || !(newV instanceof JsonMap) || !(oldV instanceof JsonMap)) {
        MetadataUtils.putSafely(existingMap, k, newV);
      } else {
        MetadataUtils.mergeInto((JsonMap) oldV, (JsonMap) newV);
      }
    }
  }

  static boolean matchesAny(String k, String[] ks) {
    // A null key list or a null key never matches.
    if (ks == null || k == null) return false;

    for (String sm : ks) {
      if (k.contains(sm)) return true;
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  static Object sanitize(Object o) {
    if (o == null) {
      return null;
    } else if (o instanceof Map) {
      JsonMap m = new JsonMap();
      for (Map.Entry entry : (Set<Map.Entry>) ((Map) o).entrySet()) {
        // Map keys must be Strings, or the cast throws ClassCastException.
        putSafely(m, (String) entry.getKey(), sanitize(entry.getValue()));
      }
      return m;
    } else if (o instanceof Object[]) {
      JsonList a = new JsonList();
      for (Object i : (Object[]) o) {
        a.add(sanitize(i));
      }
      return a;
    } else if (o instanceof List) {
      JsonList a = new JsonList();
      for (Object i : (List<?>) o) {
        a.add(sanitize(i));
      }
      return a;
    } else {
      return o;
    }
  }
}
