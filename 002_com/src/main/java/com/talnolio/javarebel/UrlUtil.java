package com.talnolio.javarebel;

/**
 * Joins URL strings with resource paths.
 */
public final class UrlUtil {

  private UrlUtil() {}

  /**
   * The base joined with the path by exactly one '/', e.g. ("file:/p/classes", "a/B.class") and
   * ("file:/p/classes/", "/a/B.class") both give "file:/p/classes/a/B.class".
   */
  public static String concatPath(String base, String path) {
    if (path == null || path.length() == 0) {
      return base;
    }
    if (base == null || base.length() == 0) {
      return path;
    }
    boolean baseSlash = base.endsWith("/");
    boolean pathSlash = path.startsWith("/");
    if (baseSlash && pathSlash) {
      return base + path.substring(1);
    }
    if (!baseSlash && !pathSlash) {
      return base + "/" + path;
    }
    return base + path;
  }
}
