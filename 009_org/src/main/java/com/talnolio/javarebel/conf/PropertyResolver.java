package com.talnolio.javarebel.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties of the user's jrebel.properties in the base directory, with system properties
 * taking precedence. RebelPropertyResolver.add stores new values into the same file.
 */
public class PropertyResolver {

  private static Properties fileProperties;

  static File getPropertiesFile() {
    return new File(RebelFileLayout.getBaseDir(), "jrebel.properties");
  }

  static synchronized Properties getFileProperties() {
    if (fileProperties == null) {
      fileProperties = new Properties();
      File file = getPropertiesFile();
      if (file.isFile()) {
        try (InputStream in = new FileInputStream(file)) {
          fileProperties.load(in);
        } catch (IOException e) {
          // An unreadable file gives no properties, as if it were missing.
        }
      }
    }
    return fileProperties;
  }

  /**
   * A snapshot of the file properties overlaid with the system properties.
   */
  public Properties getProperties() {
    Properties result = new Properties();
    synchronized (PropertyResolver.class) {
      result.putAll(getFileProperties());
    }
    result.putAll(System.getProperties());
    return result;
  }

  public String getProperty(String key) {
    String value = System.getProperty(key);
    if (value != null) {
      return value;
    }
    synchronized (PropertyResolver.class) {
      return getFileProperties().getProperty(key);
    }
  }
}
