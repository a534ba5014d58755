/*
 * String setting whose load takes the stored text as is, or the default when the key is absent.
 */
package com.talnolio.javarebel.idea.plugin.settings.options;

import java.util.Properties;

public class StringOption extends Option<String> {

  protected StringOption(String name, String value, String defaultValue) {
    super(name, value, defaultValue);
  }

  @Override
  public void loadFrom(Properties props) {
    setValue(props.getProperty(name, getDefaultValue()));
  }

}
