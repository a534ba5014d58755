/*
 * An integer preference stored as decimal text, whose increment reads the current value and writes
 * back one more.
 */
package org.zeroturnaround.javarebel.preferences.util;

import com.talnolio.javarebel.tN;

/**
 * Represents integer preference in the JRebel preferences store.
 * 
 * @see Preferences
 */
public class IntegerPreference extends PreferencesAdapter<Integer> {
  public IntegerPreference(String name, Integer defaultValue, PreferenceAdapterFactory adapterFactory) {
    super(name, defaultValue, adapterFactory);
  }
  
  String toString(Integer value) {
    return String.valueOf(value);
  }
  
  Integer fromString(String value) {
    return Integer.valueOf(value);
  }

  public void increment() {
    Integer val = (Integer)super.getValue();
    if (val == null) {
      // With no current value this builds from 1; otherwise it builds from the value plus one,
      // both through tN.a.
      super.setValue(tN.a(1));
    } else {
      super.setValue(tN.a(val.intValue() + 1));
    }
  }
}
