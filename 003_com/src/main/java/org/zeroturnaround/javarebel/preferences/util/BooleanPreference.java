package org.zeroturnaround.javarebel.preferences.util;

/**
 * Represents a boolean preference in the JRebel preferences store.
 * 
 * @see Preferences
 */
public class BooleanPreference extends PreferencesAdapter<Boolean> {
  public BooleanPreference(String name, Boolean defaultValue, PreferenceAdapterFactory adapterFactory) {
    super(name, defaultValue, adapterFactory);
  }

  /**
   * value must not be null.
   */
  String toString(Boolean value) {
    return value.toString();
  }
  
  /**
   * Any text other than "true", ignoring case, reads as false.
   */
  Boolean fromString(String value) {
    return Boolean.valueOf(value);
  }
}
