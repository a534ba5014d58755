/*
 * Gives static access to configuration values through one PropertyProvider chosen once at class
 * load: the first of two provider classes found by name, otherwise plain system properties. The
 * typed getters return the caller's default when a value is absent or, for integers, cannot be
 * parsed.
 */
package com.talnolio.javarebel;

/**
 * Configuration class that uses one of the available property
 * providers to retrieve configuration values.
 */
public class Configuration2 {
  
  private static final PropertyProvider config = createConfiguration();
  
  private static PropertyProvider createConfiguration() {
    try {
      try {
       return (PropertyProvider) Class.forName("com.talnolio.javarebel.SDKConfigurationImpl").newInstance();
      } catch (ClassNotFoundException e) {
          try {
            return (PropertyProvider)Class.forName("com.talnolio.liverebel.daemon.impl.Configuration").newInstance();
          } catch(ClassNotFoundException e2) {
            return new SystemPropertyConfiguration();
          }
      }
   } catch (Exception e) {
      // Failures other than a missing class, such as a failed instantiation or a failed cast,
      // abort class initialization.
      throw new RuntimeException("Could not initialize configuration;", e);
    }
  }

  public static String getPropertyOrDefault(String name, String defaultValue) {
    String property = getProperty(name);
    if (property == null) {
      return defaultValue;
    }
    return property;
  }
  
  public static String getProperty(String name) {
    return config.getProperty(name);
  }
  
  /**
   * For example, "42" gives 42, while "4x2" or a missing value gives defaultValue.
   */
  public static int getIntProperty(String name, int defaultValue) {
    String property = getProperty(name);
    if (property == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(property);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
  
  public static boolean getBooleanProperty(String name) {
    return isTrue(getProperty(name));
  }
  
  public static boolean getBooleanPropertyOrDefault(String name, boolean defaultValue) {
    String property = getProperty(name);
    if (property == null) {
      return defaultValue;
    }
    // A present value other than "true" in any letter case, such as "yes", gives false rather than
    // the default.
    return getBooleanProperty(name);
  }
  
  private static boolean isTrue(String value) {
    return (value != null && value.equalsIgnoreCase("true"));
  }

}
