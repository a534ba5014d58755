package org.zeroturnaround.http.standard;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * A host name verifier that accepts every host name, for when host names are not to be verified. It
 * serves both the HTTP client library and its relocated copy.
 */
@SuppressWarnings("deprecation")
public final class ZTAllowAllHostVerifier implements X509HostnameVerifier,
    org.zeroturnaround.bundled.org.apache.http.conn.ssl.X509HostnameVerifier {

  public static final ZTAllowAllHostVerifier INSTANCE = new ZTAllowAllHostVerifier();

  private ZTAllowAllHostVerifier() {
  }

  public boolean verify(String host, SSLSession session) {
    return true;
  }

  public void verify(String host, SSLSocket ssl) {
  }

  public void verify(String host, X509Certificate cert) {
  }

  public void verify(String host, String[] cns, String[] subjectAlts) {
  }
}
