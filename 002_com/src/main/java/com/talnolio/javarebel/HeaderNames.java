/*
 * Header names for remoting requests, written in lowercase to match the lowercased keys that
 * HeaderMap stores. FileUploadHandler reads x-rebel-path.
 */
package com.talnolio.javarebel;

public class HeaderNames {
  public static final String HEADER_INFO = "x-rebel-info";
  public static final String HEADER_STATS = "x-rebel-stats";

  public static final String HEADER_PATH   = "x-rebel-path";
  public static final String HEADER_BATCH  = "x-rebel-batch";
  public static final String HEADER_HEADERS= "x-rebel-headers";

  public static final String HEADER_ID = "x-rebel-id";
  public static final String HEADER_MAC = "x-rebel-mac";
  public static final String HEADER_SALT = "x-rebel-salt";

  public static final String HEADER_VERSION = "x-rebel-version";
  public static final String HEADER_REQUEST = "x-rebel-request";
}
