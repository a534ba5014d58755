package com.talnolio.serversetup.updater.utils;

import java.util.Properties;
import java.util.TreeSet;

/**
 * String helpers of the server setup tools.
 */
public class StringUtils {

  private StringUtils() {
  }

  /**
   * Cuts a text longer than maxLength to its last characters behind "...", so that a shortened
   * path keeps its file name; the result is at most maxLength long.
   */
  public static String shortStr(int maxLength, String str) {
    if (str == null || str.length() <= maxLength) {
      return str;
    }
    String dots = "...";
    if (maxLength <= dots.length()) {
      return str.substring(str.length() - maxLength);
    }
    return dots + str.substring(str.length() - (maxLength - dots.length()));
  }

  /**
   * The properties as java command line options, "-Dname=value" joined by spaces in name order;
   * "" when there are none.
   */
  public static String propertiesInJavaCLIFormat(Properties properties) {
    StringBuilder result = new StringBuilder();
    for (String name : new TreeSet<String>(properties.stringPropertyNames())) {
      if (result.length() > 0) {
        result.append(' ');
      }
      result.append("-D").append(name).append('=').append(properties.getProperty(name));
    }
    return result.toString();
  }
}
