/*
 * Copies chosen preference values into a map supplied by the caller, and deletes a set of
 * preference keys in one batch. Keys without a stored value are skipped unless a default is given.
 * Clearing queues every key in a single PreferencesTransaction and then runs it against the
 * preferences.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public class PreferencesReaderUtil {

  /**
   * Util method. Takes a key from preferences and puts it to the map. All values have Strings
   */
  public static void fillMapIfPresent(Map map, Preferences prefs, String key) {
    // Passing a null default means a missing key leaves the map untouched.
    fillMapIfPresent(map, prefs, key, null);
  }
  
  
  public static void fillMapIfAnyPresent(Map map, Preferences prefs, String[] keys) {
    // The snapshot is taken once, so every key in the loop is read from the same view.
    Preferences snapshot = prefs.snapshot();
    for (String key : keys) {
      String value = snapshot.get(key);
      if (value != null) {
        map.put(key, value);
      }
    }
  }
  
  public static void fillMapIfPresent(Map map, Preferences prefs, String key, String defaultValue) {
    String value = prefs.get(key);
    if (value != null) {
      map.put(key, value);
    } else if (defaultValue != null) {
      map.put(key, defaultValue);
    }
  }

  /**
   * Delete values from preferences.
   */
  public static void clearKeys(Preferences prefs, String[] keys) {
    PreferencesTransaction transaction = new PreferencesTransaction();
    for (String key : keys) {
      // Each key is queued with null bytes, and nothing is applied until the transaction is run
      // below.
      transaction.putBytes(key, null);
    }
    prefs.run(transaction);
  }


}
