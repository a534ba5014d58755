/*
 * A long preference stored as decimal text: toString writes it with String.valueOf, and fromString
 * parses it back with Long.valueOf.
 */
package org.zeroturnaround.javarebel.preferences.util;

public class LongPreference extends PreferencesAdapter<Long> {

  public LongPreference(String name, Long defaultValue, PreferenceAdapterFactory adapterFactory) {
    super(name, defaultValue, adapterFactory);
  }

  String toString(Long value) {
    return String.valueOf(value);
  }

  Long fromString(String value) {
    return Long.valueOf(value);
  }

}
