/*
 * Reads configuration values through a single PropertyResolver chosen at class initialization and
 * converts them to strings, numbers and booleans, falling back to a default whenever a value is
 * absent or cannot be parsed.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.profile.ProfileFactory;
import com.talnolio.javarebel.profile.PropertyResolver;

public class RebelProperties {

  private static final PropertyResolver resolver = createResolver();

  private static PropertyResolver createResolver() {
    // The active profile's resolver is used if it supplies one; otherwise the file and
    // system-property resolver is created.
    PropertyResolver resolver = ProfileFactory.getProfile().getPropertyResolver();
    if (resolver == null) {
      resolver = new FilePropertyResolver();
    }
    return resolver;
  }
  
  /** @return raw property value */
  public static String getProperty(String key) {
    return resolver.getProperty(key);
  }
  
  /** @return property value or default value */
  public static String getStringProperty(String key, String defaultValue) {
    String stringValue = getProperty(key);
    return stringValue == null ? defaultValue : stringValue;
  }
  
  public static int getIntProperty(String key, int defaultValue) {
    String stringValue = getProperty(key);
    if (stringValue == null) {
      return defaultValue;
    }

    int intValue;
    try {
      // parseInt accepts no surrounding spaces, so " 5" or "5x" returns the default.
      intValue = Integer.parseInt(stringValue);
    } catch (NumberFormatException e) {
      return defaultValue;
    }

    return intValue;
  }

  public static long getLongProperty(String key, long defaultValue) {
    String stringValue = getProperty(key);
    if (stringValue == null) {
      return defaultValue;
    }

    long longValue;
    try {
      longValue = Long.parseLong(stringValue);
    } catch (NumberFormatException e) {
      return defaultValue;
    }

    return longValue;
  }

  public static boolean isTrueProperty(String key) {
    return parseBoolean(getProperty(key));
  }
  
  public static boolean getBooleanProperty(String key, boolean defaultValue) {
    String value = getProperty(key);
    if (value == null) {
      return defaultValue;
    } else {
      // Once the key is set, any value but "true" yields false: with default true, "yes" gives
      // false, while " TRUE " trims to true.
      return isTrueProperty(key);
    }
  }
  
  private static boolean parseBoolean(String value) {
    if (value != null) {
      value = value.trim();
    }
    // A null value compares false, so an unset key makes isTrueProperty false.
    return "true".equalsIgnoreCase(value);
  }
  
}
