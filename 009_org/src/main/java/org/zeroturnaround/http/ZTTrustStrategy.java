package org.zeroturnaround.http;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Decides whether a server certificate chain is trusted, independently of the HTTP library used.
 */
public interface ZTTrustStrategy {

  boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException;

  /**
   * @return the key store whose certificates are trusted for client checks, or <code>null</code> for none.
   */
  KeyStore getTrustStore();

}
