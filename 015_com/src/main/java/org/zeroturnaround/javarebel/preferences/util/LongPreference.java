package org.zeroturnaround.javarebel.preferences.util;

public class LongPreference extends PreferencesAdapter<Long> {

  LongPreference(String key, long defaultValue, PreferenceAdapterFactory getter) {
    super(key, defaultValue, getter);
  }

  @Override
  public void setValuePresent(Long value) {
    // setValue passes only non-null values here; a direct null call fails on unboxing.
    prefs().putLong(key, value);
  }

  @Override
  public Long getValue() {
    return prefs().getLong(key, defaultValue);
  }
}
