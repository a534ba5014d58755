/*
 * Splits a slash-separated URL after stripping its outer slashes: for "/a/b/t/", rootOf gives "a"
 * and lastSegmentOf gives "t".
 */
package com.talnolio.javarebel;

public class ServerUrls {

  public static String rootOf(String url) {
    return StringUtils.substringBefore(trimSlashes(url), "/");
  }

  public static String lastSegmentOf(String url) {
    return StringUtils.substringAfterLast(trimSlashes(url), "/");
  }

  public static String trimSlashes(String url) {
    return StringUtils.strip(url, "/");
  }
}
