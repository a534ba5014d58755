/*
 * Base for typed views of one preference key. Subclasses encode values in setValuePresent and
 * decode them in getValue, while presence checks and removal work on the raw bytes.
 */
package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

public abstract class PreferencesAdapter<T> {
    
  private final PreferenceAdapterFactory getter;
  protected final String key;
  protected final T defaultValue;
  
  PreferencesAdapter(String key, T defaultValue, PreferenceAdapterFactory getter) {
    this.key = key;
    this.defaultValue = defaultValue;
    this.getter = getter;
  }
    
  public void setValue(T value) {
    // Null clears the preference, so subclasses never get null in setValuePresent.
    if (value == null) {
      remove();
    } else {
      setValuePresent(value);
    }
  }
  protected abstract void setValuePresent(T value);
  
  public abstract T getValue();

  public boolean isPresent() {
    return prefs().getBytes(key, null) != null;
  }

  public String getKey() {
    return key;
  }

  public void remove() {
    prefs().remove(key);
  }
  
  protected Preferences prefs() {
    return getter.getPrefs();
  }
}
