/*
 * Slash-separated path helpers that ignore trailing slashes.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;

/**
 * Operations on URL paths
 */
public final class UrlPaths {

  /**
   * Example: a/b/c/ strips to a/b/c, giving parent a/b and last segment c; a path with no slash,
   * abc, gives parent abc and an empty last segment.
   */
  public static String parentPath(final String path) {
        return StringUtils.substringBeforeLast(stripTrailingSlash(path), "/");
    }

  public static String lastSegment(final String path) {
    return StringUtils.substringAfterLast(stripTrailingSlash(path), "/");
  }

  public static String stripTrailingSlash(final String path) {
    return StringUtils.stripEnd(path, "/");
  }
}
