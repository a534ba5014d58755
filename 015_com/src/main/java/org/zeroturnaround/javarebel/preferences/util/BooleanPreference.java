package org.zeroturnaround.javarebel.preferences.util;

public class BooleanPreference extends PreferencesAdapter<Boolean> {

  BooleanPreference(String key, boolean defaultValue, PreferenceAdapterFactory getter) {
    super(key, defaultValue, getter);
  }

  @Override
  public void setValuePresent(Boolean value) {
    // setValue passes only non-null values here; a direct null call fails on unboxing.
    prefs().putBoolean(key, value);
  }

  @Override
  public Boolean getValue() {
    return prefs().getBoolean(key, defaultValue);
  }
}
