/*
 * Gives a read-only view over an InMemoryPreferences. Every read, including the typed and
 * defaulted getters, is forwarded to that object unchanged, so the decoding rules and default
 * handling are the wrapped object's own.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.List;

public class PreferencesSnapshot implements ReadOnlyPreferences {
  private final InMemoryPreferences preferences;

  /**
   * Only code in this package can build a snapshot; InMemoryPreferences.snapshot passes in an
   * instance holding a copy of its map, so the view keeps the values from the moment it was taken.
   */
  PreferencesSnapshot(InMemoryPreferences prefs) {
    preferences = prefs;
  }

  @Override
  public List<String> keys() {
    return preferences.keys();
  }

  @Override
  public boolean containsKey(String key) {
    return preferences.containsKey(key);
  }
  
  @Override
  public String get(String key) {
    return preferences.get(key);
  }
  
  @Override
  public String get(String key, String defaultValue) {
    return preferences.get(key, defaultValue);
  }

  @Override
  public long getLong(String key, long defaultValue) {
    return preferences.getLong(key, defaultValue);
  }

  @Override
  public int getInt(String key, int defaultValue) {
    return preferences.getInt(key, defaultValue);
  }

  @Override
  public Boolean getBoolean(String key) {
    return preferences.getBoolean(key);
  }

  @Override
  public boolean getBoolean(String key, boolean defaultValue) {
    return preferences.getBoolean(key, defaultValue);
  }

  @Override
  public byte[] getBytes(String key) {
    return preferences.getBytes(key);
  }

  @Override
  public byte[] getBytes(String key, byte[] defaultValue) {
    return preferences.getBytes(key, defaultValue);
  }

}
