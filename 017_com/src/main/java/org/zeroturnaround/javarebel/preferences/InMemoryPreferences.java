/*
 * Keeps preferences in a plain map in memory, applying transactions directly to it and copying it
 * for snapshots.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryPreferences extends AbstractPreferences {

  private Map map;

  public InMemoryPreferences() {
    map = new HashMap();
  }

  public InMemoryPreferences(Map map) {
    // Keeps the caller's map itself, not a copy, so changes made through either reference are
    // shared.
    this.map = map;
  }

  public List keys() {
    return new ArrayList(map.keySet());
  }

  public byte[] getBytes(String key) {
    return (byte[]) map.get(key);
  }

  public Preferences snapshot() {
    return new InMemoryPreferences(new HashMap(map));
  }

  protected void doClear() {
    map.clear();
  }

  protected void doRun(PreferencesTransaction operation) {
    // The map returned by apply replaces the current one, whether or not it is the same instance.
    map = operation.apply(map);
  }

  public String toString() {
    return String.valueOf(map);
  }
}
