/*
 * Read-only access to string-keyed preferences: raw string lookup and key listing, plus typed
 * getters for long, int, boolean and byte-array values, most of which also take a caller-supplied
 * default.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.List;

public interface ReadOnlyPreferences {

  List<String> keys();

  boolean containsKey(String key);

  String get(String key);

  public String get(String key, String defaultValue);

  public long getLong(String key, long defaultValue);

  public int getInt(String key, int defaultValue);

  /**
   * Returns a boxed Boolean rather than a primitive, which leaves room for a null result, unlike
   * the two-argument form below.
   */
  public Boolean getBoolean(String key);

  public boolean getBoolean(String key, boolean defaultValue);

  public byte[] getBytes(String key);

  public byte[] getBytes(String key, byte[] defaultValue);
}
