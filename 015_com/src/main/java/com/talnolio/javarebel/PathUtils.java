/*
 * Splits slash-separated relative paths. Each method first normalizes separators to "/" through
 * StringUtils, then takes the text before the first slash or after the last one.
 */
package com.talnolio.javarebel;

public class PathUtils {

  public static String firstSegment(String relativePath) {
    return StringUtils.substringBefore(normalizePath(relativePath), "/");
  }

  public static String lastSegment(String relativePath) {
    return StringUtils.substringAfterLast(normalizePath(relativePath), "/");
  }

  public static String normalizePath(String relativePath) {
    return StringUtils.normalizeSeparators(relativePath, "/");
  }

}
