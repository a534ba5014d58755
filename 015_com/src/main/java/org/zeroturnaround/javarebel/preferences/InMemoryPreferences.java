/*
 * Keeps preferences in memory as a map from key to byte array. keys, containsKey and getBytes read
 * that map directly. A snapshot wraps a copy of the map, and a transaction replaces the whole map
 * with whatever its apply call returns.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryPreferences extends AbstractPreferences {
  private Map<String, byte[]> map;

  public InMemoryPreferences() {
    this.map = new HashMap<String, byte[]>();
  }

  public InMemoryPreferences(Map<String, byte[]> map) {
    this.map = new HashMap<String, byte[]>(map);
  }

  @Override
  public List<String> keys() {
    return new ArrayList<String>(map.keySet());
  }

  @Override
  public boolean containsKey(String key) {
    return map.containsKey(key);
  }  
  
  @Override
  public byte[] getBytes(String key) {
    return map.get(key);
  }

  @Override
  public PreferencesSnapshot snapshot() {
    // The copying constructor gives the snapshot its own map, so later transactions on this
    // instance do not change what the snapshot sees.
    return new PreferencesSnapshot(new InMemoryPreferences(map));
  }

  @Override
  protected void doRun(PreferencesTransaction trans) {
    this.map = trans.apply(map);
  }

  @Override
  public String toString() {
    return String.valueOf(map);
  }
}
