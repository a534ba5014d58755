package com.talnolio.javarebel;

/**
 * Utilities for file/folder path manipulation. Currently limited to
 * '/'-separated Unix-style paths.
 */
public class PathUtils {
  
  public static String getParentPath(String path) {
    path = normalizePath(path);
    return StringUtils.substringBeforeLast(path, "/");
  }

  public static String getFileName(String path) {
    path = normalizePath(path);
    return StringUtils.substringAfterLast(path, "/");
  }

  public static String normalizePath(String path) {
    return StringUtils.normalizeSeparators(path, "/");
  }
}
