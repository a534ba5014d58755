/*
 * Boolean setting loaded from Properties: a missing key restores the default, and any text except
 * exactly "true", such as "TRUE", loads as false.
 */
package com.talnolio.javarebel.idea.plugin.settings.options;

import java.util.Properties;

public class BooleanOption extends Option<Boolean> {

  protected BooleanOption(String name, Boolean value, Boolean defaultValue) {
    super(name, value, defaultValue);
  }

  @Override
  public void loadFrom(Properties props) {
    String value = props.getProperty(name);
    setValue(value == null
      ? getDefaultValue()
      : "true".equals(value));
  }

}
