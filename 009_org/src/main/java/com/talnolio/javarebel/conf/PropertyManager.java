package com.talnolio.javarebel.conf;

/**
 * Typed reads of the properties that a PropertyResolver gives. A value that does not parse gives
 * the default.
 */
public class PropertyManager {

  private final PropertyResolver propertyResolver;

  public PropertyManager(PropertyResolver propertyResolver) {
    this.propertyResolver = propertyResolver;
  }

  /**
   * The environment variable, or null when it is unset or may not be read.
   */
  public static String getenv(String name) {
    try {
      return System.getenv(name);
    } catch (SecurityException e) {
      return null;
    }
  }

  public PropertyResolver getPropertyResolver() {
    return propertyResolver;
  }

  public String getProperty(String key) {
    return propertyResolver.getProperty(key);
  }

  public String getString(String key, String defaultValue) {
    String value = getProperty(key);
    return value != null ? value : defaultValue;
  }

  public boolean getBoolean(String key) {
    return getBooleanOrDefault(key, false);
  }

  public boolean getBooleanOrDefault(String key, boolean defaultValue) {
    String value = getProperty(key);
    return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
  }

  public int getInteger(String key, int defaultValue) {
    String value = getProperty(key);
    try {
      return value != null ? Integer.parseInt(value.trim()) : defaultValue;
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public long getLong(String key, long defaultValue) {
    String value = getProperty(key);
    try {
      return value != null ? Long.parseLong(value.trim()) : defaultValue;
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
