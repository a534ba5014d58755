/*
 * Creates typed preference adapters bound to this factory. Each adapter calls getPrefs on every
 * read and write instead of holding a Preferences itself, so the subclass decides which store is
 * used at each access.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public abstract class PreferenceAdapterFactory {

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
  
  public abstract Preferences getPrefs();

}
