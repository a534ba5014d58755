/*
 * Copies every key of a preferences node into the given byte map, reading three token and
 * signature keys as raw byte arrays and the rest as strings passed through toBytes.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.prefs.Preferences;

final class PreferencesMigrator extends PreferencesExporter {

  final Preferences preferences;

  PreferencesMigrator(Preferences preferences) {
    this.preferences = preferences;
  }

  @Override
  public void copyPreferences(Map<String, byte[]> prefs) {
    try {
      for (String key : preferences.keys()) {
        if (ArrayUtils.asList("jr_authentication_token", "lease_signature", "jr_subscription_token_signature").contains(key)) {
          prefs.put(key, preferences.getByteArray(key, new byte[0]));
        } else {
          prefs.put(key, toBytes(preferences.get(key, null)));
        }
      }
    } catch (Exception e) {
      // A failure stops the loop; keys already put stay in the map.
      PreferencesStore.LOG.error("Migration failed!", e);
    }

    PreferencesStore.LOG.log("Preferences migration successful!");
  }
}
