package org.zeroturnaround.javarebel.preferences.util;

/**
 * Represents a string preference in the JRebel preferences store
 * 
 *  @see Preferences
 */
public class StringPreference extends PreferencesAdapter<String> {
  public StringPreference(String name, String defaultValue, PreferenceAdapterFactory adapterFactory) {
    super(name, defaultValue, adapterFactory);
  }
  
  /**
   * Stored as is: there is no conversion, and null passes through unchanged both ways.
   */
  String toString(String value) {
    return value;
  }
  
  String fromString(String value) {
    return value;
  }
}
