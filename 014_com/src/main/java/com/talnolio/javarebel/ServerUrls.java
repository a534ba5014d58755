/*
 * Drops one trailing slash from a configured URL and splits it at the last slash, so "a/b/c/"
 * gives base "a/b" and path "c".
 */
package com.talnolio.javarebel;

public class ServerUrls {

  public static String getServerBaseUrl(String configUrl) {
    return StringUtils.substringBeforeLast(normalizeUrl(configUrl), "/");
  }

  public static String getServerPath(String configUrl) {
    return StringUtils.substringAfterLast(normalizeUrl(configUrl), "/");
  }

  public static String normalizeUrl(String configUrl) {
    return StringUtils.removeEnd(configUrl, "/");
  }
}
