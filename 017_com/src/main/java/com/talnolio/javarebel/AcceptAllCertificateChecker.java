/*
 * Decides whether a server certificate chain is trusted by passing it to the platform's default
 * X509 trust manager. That manager is built anew on each isTrusted call from the default
 * TrustManagerFactory algorithm and a null key store. A rejected chain yields false rather than an
 * exception. Failure to obtain any X509 trust manager surfaces as a CertificateException.
 */
package com.talnolio.javarebel;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class AcceptAllCertificateChecker
  implements CertificateChecker
{
  public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    X509TrustManager trustManager = platformTrustManager();
    try {
      trustManager.checkServerTrusted(chain, authType);
      return true;
    } catch (CertificateException e) {
      return false;
    }
  }
  
  /**
   * Scans the factory's managers in order and returns the first X509TrustManager. Factory setup
   * errors are rewrapped as CertificateException, so callers see a single exception type.
   */
  private static X509TrustManager platformTrustManager() throws CertificateException
  {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore)null);
      TrustManager[] managers = factory.getTrustManagers();
      for (int i = 0; i < managers.length; i++) {
        if ((managers[i] instanceof X509TrustManager)) {
          return (X509TrustManager)managers[i];
        }
      }
    } catch (GeneralSecurityException e) {
      throw new CertificateException(e.toString());
    }
    throw new CertificateException("No X509TrustManager available");
  }
  
  public KeyStore getKeyStore() {
    return null;
  }
}
