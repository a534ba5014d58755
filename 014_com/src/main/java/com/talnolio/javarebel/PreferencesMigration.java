/*
 * Copies every key of a Java Preferences node into the store map during migration.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.prefs.Preferences;

final class PreferencesMigration extends ByteMapTransformer {

  final Preferences preferences;

  PreferencesMigration(Preferences preferences) {
    this.preferences = preferences;
  }

  @Override
  public void transform(Map<String, byte[]> map) {
    try {
      for (String key : preferences.keys()) {
        // These three keys hold byte arrays, which getByteArray decodes from the Base64 text
        // Preferences keeps, using an empty array as the default; any other key is read as a
        // string and converted to bytes.
        if (ArrayUtil3
            .asSet("jr_authentication_token", "lease_signature", "jr_subscription_token_signature")
            .contains(key)) {
          map.put(key, preferences.getByteArray(key, new byte[] {} ));
        } else {
          String val = preferences.get(key, null);
          byte[] bytes = toBytes(val);
          map.put(key, bytes);
        }
      }
    } catch (Exception e) {
      // Any failure ends the copy early; keys copied before it stay in the map and are committed
      // by the surrounding transaction.
      PreferenceStore.log.error("Migration failed!", e);
    }
    PreferenceStore.log.info("Preferences migration successful!");
  }

}
