package org.zeroturnaround.javarebel.preferences.util;

public class BooleanPreference extends PreferencesAdapter<Boolean> {

  BooleanPreference(String key, Boolean defaultValue, PreferenceAdapterFactory getter) {
    super(key, defaultValue, getter);
  }

  @Override
  public void setValuePresent(Boolean value) {
    // setValue passes only non-null values here; a direct null call fails on unboxing.
    prefs().putBoolean(key, value);
  }

  @Override
  public Boolean getValue() {
    // A null default (absent by default) reads as null while the key is absent.
    return defaultValue == null ? prefs().getBoolean(key) : prefs().getBoolean(key, defaultValue);
  }
}
