/*
 * Hands out one FileStorePreferences per directory, creating it on first request and caching it in
 * a static map.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PreferencesFactory {

  private final static Map<File, Preferences> preferencesMap = new HashMap<File, Preferences>();

  public static Preferences getInstance(File dir) {
    return getInstance(dir, "jrebel.prefs");
  }

  public static Preferences getInstance(File dir, String prefsName) {
    // Lookup and insert run under one lock, so threads asking for the same directory at once get
    // the same instance.
    synchronized (preferencesMap) {
      Preferences instance = preferencesMap.get(dir);
      if (instance == null) {
        instance = new FileStorePreferences(dir, prefsName);
        preferencesMap.put(dir, instance);
      }
      return instance;
    }
  }
}
