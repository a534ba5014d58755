/*
 * File setting loaded from Properties: a missing key restores the default, and otherwise the
 * stored text becomes the path of a new File.
 */
package com.talnolio.javarebel.idea.plugin.settings.options;

import java.io.File;
import java.util.Properties;

public class FileOption extends Option<File> {

  protected FileOption(String name, File value, File defaultValue) {
    super(name, value, defaultValue);
  }

  @Override
  public void loadFrom(Properties props) {
    String value = props.getProperty(name);
    setValue(value == null
      ? getDefaultValue()
      : new File(value));
  }

}
