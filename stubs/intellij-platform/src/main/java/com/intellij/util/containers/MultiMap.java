// Compile-only stand-in for the IntelliJ platform class com.intellij.util.containers.MultiMap in its newer form
// (entrySet()) that replaces the openapi 7.0.3 one; the IDE provides the real one. A map from a key to its values.
package com.intellij.util.containers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> {

  private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

  public void putValue(K key, V value) {
    get(key).add(value);
  }

  /** The key's values; a key without values gets an empty list, kept in the map. */
  public List<V> get(K key) {
    List<V> values = map.get(key);
    if (values == null) {
      values = new ArrayList<V>();
      map.put(key, values);
    }
    return values;
  }

  public void put(K key, List<V> values) {
    map.put(key, values);
  }

  public boolean containsKey(K key) {
    return map.containsKey(key);
  }

  public boolean isEmpty() {
    for (List<V> values : map.values()) {
      if (!values.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  public List<V> remove(K key) {
    return map.remove(key);
  }

  public Set<K> keySet() {
    return map.keySet();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public Set<Map.Entry<K, Collection<V>>> entrySet() {
    return (Set) map.entrySet();
  }

  public void clear() {
    map.clear();
  }
}
