/*
 * Integer setting loaded from Properties: a missing key restores the default, and other text is
 * parsed by Integer.valueOf, which throws on non-numeric input.
 */
package com.talnolio.javarebel.idea.plugin.settings.options;

import java.util.Properties;

public class IntegerOption extends Option<Integer> {

  protected IntegerOption(String name, Integer value, Integer defaultValue) {
    super(name, value, defaultValue);
  }

  @Override
  public void loadFrom(Properties props) {
    String value = props.getProperty(name);
    setValue(value == null
      ? getDefaultValue()
      : Integer.valueOf(value));
  }
}
