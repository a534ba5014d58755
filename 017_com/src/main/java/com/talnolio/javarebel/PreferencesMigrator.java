/*
 * Copies every key of a java.util.prefs node into the given map. Three named keys hold binary
 * values and are copied as byte arrays; all other keys are copied as strings passed through
 * encodeString. An exception stops the loop and is logged, and the info message is logged after
 * the try block either way.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.prefs.Preferences;

final class PreferencesMigrator extends AbstractDumper {

  final Preferences preferences;

  PreferencesMigrator(Preferences preferences) {
    this.preferences = preferences;
  }


  public void apply(Map data) {
    try {
      for (String key : preferences.keys()) {
        if (java.util.Arrays.asList("jr_authentication_token", "lease_signature", "jr_subscription_token_signature").contains(key)) {
          // Preferences.getByteArray returns the empty default when the stored text is not valid
          // Base64, so such a key still gets an entry, holding zero bytes.
          data.put(key, preferences.getByteArray(key, new byte[]{}));
        } else {
          data.put(key, encodeString(preferences.get(key, null)));
        }
      }
    } catch (Exception e) {
      PreferencesStore.getLogger().error("Migration failed!", e);
    }
    PreferencesStore.getLogger().info("Preferences migration successful!");
  }
}
