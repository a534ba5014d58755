package com.talnolio.serversetup.updater.utils;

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
}
