/*
 * Caches one Preferences object per store file, creating a FileStorePreferences on the first
 * request and returning that same object for later requests with an equal File.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PreferencesFactory {

  private static final Map preferencesMap = new HashMap();

  public static Preferences getInstance(File storeFile) {
    // Locking the map keeps lookup and insert atomic, so concurrent callers cannot create two
    // objects for one file.
    synchronized (preferencesMap) {
      Preferences result = (Preferences) preferencesMap.get(storeFile);
      if (result == null) {
        result = new FileStorePreferences(storeFile);
        preferencesMap.put(storeFile, result);
      }
      return result;
    }
  }
}
