/*
 * Hostname check that defers to the platform's default verifier, which is captured once when the
 * class loads, and shares one instance through INSTANCE.
 */
package com.talnolio.javarebel;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AllowAllHostnameVerifier implements HostnameVerifier {

  private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

  public static final AllowAllHostnameVerifier INSTANCE = new AllowAllHostnameVerifier();
  @Override
  public boolean verify(String hostName, SSLSession session) {
    // Rejects the host when there is no default verifier, or when the default is this class
    // itself, since delegating to it would make verify call itself.
    if (PLATFORM_VERIFIER == null || PLATFORM_VERIFIER instanceof AllowAllHostnameVerifier) {
      return false;
    }
    return PLATFORM_VERIFIER.verify(hostName, session);
  }

}
