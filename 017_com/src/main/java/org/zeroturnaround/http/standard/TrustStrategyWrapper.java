/*
 * Adapts a ZTTrustStrategy to the X509TrustManager interface used during TLS handshakes. When the
 * strategy has a trust store, the constructor builds the platform's default trust manager from it.
 * That manager handles client checks and issuer lists, while server chains are judged by the
 * strategy alone.
 */
package org.zeroturnaround.http.standard;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.zeroturnaround.http.ZTTrustStrategy;

public class TrustStrategyWrapper implements X509TrustManager {

  private final ZTTrustStrategy trustStrategy;
  private final X509TrustManager standardTrustManager;


  public TrustStrategyWrapper(ZTTrustStrategy trustStrategy) throws GeneralSecurityException {
    super();
    this.trustStrategy = trustStrategy;
    // Without a trust store, standardTrustManager stays null, so client checks always pass and
    // getAcceptedIssuers returns null.
    if (trustStrategy.getTrustStore() != null) {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init(trustStrategy.getTrustStore());
      TrustManager[] trustManagers = factory.getTrustManagers();
      if (trustManagers.length == 0) {
        throw new NoSuchAlgorithmException("no trust manager found");
      }
      // Only the first manager the factory returns is used, and it is cast to X509TrustManager.
      this.standardTrustManager = (X509TrustManager) trustManagers[0];
    } else {
      this.standardTrustManager = null;
    }
  }


  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    if (standardTrustManager != null) {
      standardTrustManager.checkClientTrusted(chain, authType);
    }
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // The standard manager is never consulted for server chains; if the strategy returns false,
    // the handshake fails with this exception.
    if (!trustStrategy.isTrusted(chain, authType)) {
      throw new CertificateException("The server is not trusted.");
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return standardTrustManager != null ? standardTrustManager.getAcceptedIssuers() : null;
  }

}
