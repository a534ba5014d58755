package org.zeroturnaround.javarebel.preferences.util;

public class LongPreference extends PreferencesAdapter<Long> {

  LongPreference(String key, Long defaultValue, PreferenceAdapterFactory getter) {
    super(key, defaultValue, getter);
  }

  @Override
  public void setValuePresent(Long value) {
    // setValue passes only non-null values here; a direct null call fails on unboxing.
    prefs().putLong(key, value);
  }

  @Override
  public Long getValue() {
    // A null default (absent by default) reads as null while the key is absent.
    return defaultValue != null || isPresent() ? prefs().getLong(key, defaultValue == null ? 0L : defaultValue) : null;
  }
}
