package org.zeroturnaround.javarebel.reporting;

import java.util.Collection;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesOperation.PreferencesMap;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;

/**
 * Helps to transfer values stored in preferences into other data structures.
 */
public class PreferencesReaderUtil {

  /**
   * Fills map using preference value if available.
   */
  public static void fillMapIfPresent(Map<String, String> data, ReadOnlyPreferences preferences, String preferenceName) {
    // A null default means a missing preference leaves the map untouched.
    fillMapIfPresent(data, preferences, preferenceName, null);
  }

  /**
   * Fills map using preference value if available, otherwise uses defaultValue if it is non-null.
   */
  public static void fillMapIfPresent(Map<String, String> data, ReadOnlyPreferences preferences, String preferenceName, String defaultValue) {
    String value = preferences.get(preferenceName);
    // Only adds or overwrites. An absent value with a null default neither adds a key nor removes
    // an existing one.
    if (value != null) {
      data.put(preferenceName, value);
    } else if (defaultValue != null) {
      data.put(preferenceName, defaultValue);
    }
  }

  /**
   * Fills map using preference value if available.
   */
  public static void fillMapIfPresent(Map<String, String> data, PreferencesMap preferences, String preferenceName) {
    fillMapIfPresent(data, preferences, preferenceName, null);
  }


  /**
   * Fills map using preference value if available, otherwise uses defaultValue if it is non-null.
   */
  public static void fillMapIfPresent(Map<String, String> data, PreferencesMap preferences, String preferenceName, String defaultValue) {
    String value = preferences.get(preferenceName);
    // Same rule as the Preferences variant: an absent value with a null default leaves the map
    // unchanged.
    if (value != null) {
      data.put(preferenceName, value);
    } else if (defaultValue != null) {
      data.put(preferenceName, defaultValue);
    }
  }

  /**
   * Fills map with each of the keys that has a value; all keys are read from one snapshot.
   */
  public static void fillMapIfAnyPresent(Map<String, String> data, ReadOnlyPreferences preferences, String... keys) {
    ReadOnlyPreferences snapshot = preferences instanceof Preferences ? ((Preferences) preferences).snapshot() : preferences;
    for (String key : keys) {
      fillMapIfPresent(data, snapshot, key);
    }
  }

  /**
   * Delete values from preferences, all in one transaction.
   */
  public static void clearKeys(Preferences prefs, Collection<String> keys) {
    PreferencesTransaction transaction = new PreferencesTransaction();
    for (String key : keys) {
      transaction.remove(key);
    }
    prefs.run(transaction);
  }

}
