/*
 * Maps an HTTP status code to its English reason phrase from the Apache HttpCore catalog, and
 * returns null for any code outside 100 to 599.
 */
package com.talnolio.javarebel;

import java.util.Locale;

import org.apache.http.impl.EnglishReasonPhraseCatalog;

public final class HttpReasons
{
  public static String getReasonPhrase(int statusCode)
  {
    if ((statusCode >= 100) && (statusCode < 600))
    {
      return EnglishReasonPhraseCatalog.INSTANCE.getReason(statusCode, Locale.ENGLISH);
    }
    return null;
  }
}
