/*
 * Reads named settings through one shared PropertyLookup, a RebelProperties instance created when
 * the class initializes, and converts them. The caller's default is returned when the value is
 * null or, for numbers, unparseable.
 */
package com.talnolio.javarebel;

/**
 * Simple class for accessing properties in a unified way.
 */
public class PropertyReader {

  private static final PropertyLookup propertySource = createPropertySource();

  private static PropertyLookup createPropertySource() {
    return new RebelProperties();
  }

  public static String getProperty(String name) {
    return propertySource.lookup(name);
  }

  public static String getPropertyOrDefault(String propName, String defaultVal) {
    String value = getProperty(propName);
    return value == null ? defaultVal : value;
  }

  public static int getIntProperty(String propName, int defaultVal) {
    String value = getProperty(propName);
    if (value == null) {
      return defaultVal;
    }
    try {
        // parseInt does not trim, so " 5" or "12abc" yields the default, as does any value outside
        // the int range.
        return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return defaultVal;
    }
  }

  /**
   * Returns value of property as Long or default, if property is not defined.
   */
  public static long getLongProperty(String propName, long defaultVal) {
    String value = getProperty(propName);
    if (value == null) {
      return defaultVal;
    }
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      return defaultVal;
    }
  }

  /**
   * No differentiation between unset and false for properties.
   */
  public static boolean isTrueProperty(String propName) {
    String value = getProperty(propName);
    return toBoolean(value);
  }

  public static boolean getBooleanProperty(String name, boolean defaultValue) {
    final String value = getProperty(name);
    if (value == null) {
      return defaultValue;
    } else {
      // A set value is looked up again and counts as true only for "true" in any case after
      // trimming. So with a default of true, " TRUE " gives true while "yes" gives false.
      return isTrueProperty(name);
    }
  }

  private static boolean toBoolean(String val) {
    if (val != null) {
      val = val.trim();
    }
    return "true".equalsIgnoreCase(val);
  }

}
