/*
 * Reads and writes one string preference through the factory's store, passing the adapter's
 * default to get on reads.
 */
package org.zeroturnaround.javarebel.preferences.util;

public class StringPreference extends PreferencesAdapter<String> {

  StringPreference(String key, String defaultValue, PreferenceAdapterFactory getter) {
    super(key, defaultValue, getter);
  }


  @Override
  public void setValuePresent(String value) {
    prefs().put(key, value);
  }

  @Override
  public String getValue() {
    return prefs().get(key, defaultValue);
  }
}
