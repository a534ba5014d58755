package org.zeroturnaround.javarebel.preferences.util;

public class IntegerPreference extends PreferencesAdapter<Integer> {

  IntegerPreference(String key, Integer defaultValue, PreferenceAdapterFactory getter) {
    super(key, defaultValue, getter);
  }

  public void increment() {
    // Starts from defaultValue when the key is absent. At Integer.MAX_VALUE the sum wraps to
    // Integer.MIN_VALUE.
    setValue(getValue() + 1);
  }

  @Override
  public void setValuePresent(Integer value) {
    prefs().putInt(key, value);
  }

  @Override
  public Integer getValue() {
    // A null default (absent by default) reads as null while the key is absent.
    return defaultValue != null || isPresent() ? prefs().getInt(key, defaultValue == null ? 0 : defaultValue) : null;
  }
}
