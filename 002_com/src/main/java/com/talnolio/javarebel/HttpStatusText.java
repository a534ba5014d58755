/*
 * Looks up the English reason phrase for an HTTP status code in the bundled HttpCore catalog,
 * returning null for codes outside 100–599.
 */
package com.talnolio.javarebel;

import java.util.Locale;

import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.impl.EnglishReasonPhraseCatalog;

public class HttpStatusText {
  public static String getReasonPhrase(int statusCode) {
    if (statusCode < 100 || statusCode >= 600) {
      return null;
    }
    return EnglishReasonPhraseCatalog.INSTANCE.getReason(statusCode, Locale.ENGLISH);
  }
}
