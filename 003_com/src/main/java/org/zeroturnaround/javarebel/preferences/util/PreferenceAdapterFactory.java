/*
 * Subclasses supply the Preferences store through getPrefs. Each typed getter builds a preference
 * object from the key and default and passes this factory to it.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * Allows to create <code>PreferencesAdapter</code> instances that are tied with particular preferences store.
 */
public abstract class PreferenceAdapterFactory {

  public abstract Preferences getPrefs();

  /**
   * Each call returns a new object rather than a cached one, so two calls with the same key give
   * distinct instances.
   */
  public BooleanPreference getBooleanPref(String key, Boolean defaultValue) {
    return new BooleanPreference(key, defaultValue, this);
  }

  public IntegerPreference getIntegerPref(String key, Integer defaultValue) {
    return new IntegerPreference(key, defaultValue, this);
  }

  public LongPreference getLongPref(String key, Long defaultValue) {
    return new LongPreference(key, defaultValue, this);
  }
  
  public StringPreference getStringPref(String key, String defaultValue) {
    return new StringPreference(key, defaultValue, this);
  }
  

}
