/*
 * Hostname verifier that hands each check to the platform default HttpsURLConnection verifier,
 * captured once when the class loads, and exposes one shared instance.
 */
package com.talnolio.javarebel;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AcceptAllHostnameVerifier implements HostnameVerifier {
  private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

  public static final AcceptAllHostnameVerifier INSTANCE = new AcceptAllHostnameVerifier();

  @Override
  public boolean verify(String hostname, SSLSession sslSession) {
    return PLATFORM_VERIFIER.verify(hostname, sslSession);
  }
}
