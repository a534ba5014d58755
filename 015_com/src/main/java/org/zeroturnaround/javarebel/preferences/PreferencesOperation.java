/*
 * Base class for work done on the raw key to byte-array preferences map, which
 * PreferencesBridge.run hands to the file store's transaction. By default the raw map is wrapped
 * in a PreferencesMap and passed to the PreferencesMap variant, which does nothing. A subclass
 * overrides whichever variant it needs. The helpers convert between strings and UTF-8 bytes and
 * map null to null.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public abstract class PreferencesOperation {

  protected void execute(PreferencesMap map) {}

  protected void execute(Map<String, byte[]> map) {
    execute(new PreferencesMap(map));
  }

  protected static String toStr(byte[] arr) {
    try {
      return arr == null ? null : new String(arr, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  protected static byte[] toArr(String str) {
    try {
      return str == null ? null : str.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A view that writes straight into the wrapped map, so its changes become part of the running
   * operation's map.
   */
  public static class PreferencesMap {

    PreferencesMap(Map<String, byte[]> map) {
      this.map = map;
    }

    private final Map<String, byte[]> map;

    public void put(String key, String value) {
      // A null string is stored as a null value.
      map.put(key, PreferencesOperation.toArr(value));
    }

    public void putBytes(String key, byte[] value) {
      map.put(key, value);
    }

    public void remove(String key) {
      map.remove(key);
    }

    public String get(String key) {
      // Returns null for a missing key, and also for a key stored with a null value.
      return PreferencesOperation.toStr(map.get(key));
    }

    public byte[] getBytes(String key) {
      return map.get(key);
    }
  }

}
