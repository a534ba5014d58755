/*
 * Splits slash-separated paths with commons-lang after trailing slashes are stripped. For example,
 * a/b/c/ gives parent a/b and last segment c. A path without a slash gives itself as its parent
 * and an empty last segment.
 */
package com.talnolio.javarebel;

import org.apache.commons.lang.StringUtils;

public final class UrlPaths
{
  public static String parentPath(String path)
  {
    path = StringUtils.stripEnd(path, "/");
    return StringUtils.substringBeforeLast(path, "/");
  }

  public static String lastSegment(String path) {
    path = StringUtils.stripEnd(path, "/");
    return StringUtils.substringAfterLast(path, "/");
  }

  public static String stripTrailingSlash(String str) {
    return StringUtils.stripEnd(str, "/");
  }

  
}
