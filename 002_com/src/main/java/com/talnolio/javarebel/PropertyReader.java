package com.talnolio.javarebel;

/**
 * Abstracts the property reading with different stores.
 */
public class PropertyReader {
  /** The source. */
  private final PropertySource source;

  /**
   * Instantiates a new property reader.
   *
   * @param source
   *      PropertySource
   */
  public PropertyReader(PropertySource source) {
    this.source = source;
  }

  /**
   * Returns Property source.
   *
   * @return
   *       PropertySource
   */
  public PropertySource getSource() {
    return source;
  }

  /** Gets the string. */
  public String getString(String key) {
    // All typed getters below read through this one lookup.
    return getSource().resolveProperty(key);
  }

  /** Gets the string. */
  public String getString(String key, String defaultValue) {
    String s = getString(key);
    if (s == null) {
      s = defaultValue;
    }
    return s;
  }

  /** Gets the int. */
  public int getInt(String key, int defaultValue) {
    // Unset and malformed values both give the default: e.g. "12a" and "3000000000" (out of int
    // range) give defaultValue, not an exception.
    String s = getString(key);
    if (s == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /** Gets the long. */
  public long getLong(String key, long defaultValue) {
    // Same fallback rules as getInt, applied to the long range.
    String s = getString(key);
    if (s == null) {
      return defaultValue;
    }
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Parses the setting as a boolean.
   *
   * @param key
   *        setting key
   * @return true if enabled, false otherwise
   */
  public boolean getBoolean(String key) {
    // Null, empty or anything other than "true" reads as false.
    return parseBoolean(getString(key));
  }

  /**
   * Parses the setting as a boolean.
   *
   * @param key
   *        setting key
   * @param defaultValue
   *        the default value
   * @return true if enabled, false otherwise, the default value if the setting is not set
   */
  public boolean getBoolean(String key, boolean defaultValue) {
    // The default applies only when the key is absent. A present but unrecognised value such as
    // "yes" gives false, not the default.
    String str = getString(key);
    if (str == null) {
      return defaultValue;
    }
    return getBoolean(key);
  }

  /**
   * Parses a {@link String} to boolean.
   *
   * @param str
   *        string to test
   * @return true if the trimmed value equals "true" ignoring case, false otherwise
   */
  private static boolean parseBoolean(String str) {
    // Trimming lets " TRUE " count as true.
    if (str != null) {
      str = str.trim();
    }
    return "true".equalsIgnoreCase(str);
  }
}
