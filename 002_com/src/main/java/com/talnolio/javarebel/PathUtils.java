/*
 * Every method first passes the path through normalizePath's trimEnd call, so getDirectory and
 * getBaseName both split the trailing-"/"-trimmed form at its last "/".
 */
package com.talnolio.javarebel;

public class PathUtils {
  public static String getDirectory(String path) {
    return StringUtils.beforeLast(normalizePath(path), "/");
  }

  public static String getBaseName(String path) {
    return StringUtils.afterLast(normalizePath(path), "/");
  }

  public static String normalizePath(String path) {
    return StringUtils.trimEnd(path, "/");
  }
}
