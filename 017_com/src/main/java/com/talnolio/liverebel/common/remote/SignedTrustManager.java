/*
 * X509 trust manager for server connections. The server check ignores the key store: it verifies
 * the leaf certificate's signature over its to-be-signed bytes with an RSA public key from the
 * license key loader. It rejects the certificate if the key cannot be loaded or the signature does
 * not match. Client checks and the accepted-issuer list go to the first trust manager made by the
 * platform's default TrustManagerFactory for the given store; a null store means the platform
 * default trust store.
 */
package com.talnolio.liverebel.common.remote;

import com.talnolio.javarebel.RsaEngine;
import com.talnolio.javarebel.SignatureVerifier;
import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;
import com.talnolio.javarebel.PublicKeyParameters;
import com.talnolio.licensing.LicensePublicKeyThree;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SignedTrustManager implements X509TrustManager {

  private final static Logger LOG = LoggerFactory.getLogger(SignedTrustManager.class);
  
  private X509TrustManager delegate = null;
  
  public SignedTrustManager(KeyStore store) throws NoSuchAlgorithmException, KeyStoreException {
    TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmFactory.init(store);
    TrustManager[] tms = tmFactory.getTrustManagers();
    // An empty result is reported as NoSuchAlgorithmException so that callers handle it like a
    // missing algorithm.
    if(tms.length == 0) {
      throw new NoSuchAlgorithmException("no trust manager found");
    }
    delegate = (X509TrustManager) tms[0];
  }

  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    delegate.checkClientTrusted(chain, authType);
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    PublicKeyParameters key = null;
    try {
      // An IOException here is only logged; the null check below then turns it into a rejection.
      key = LicensePublicKeyThree.loadKey();
    } catch (IOException e) {
      LOG.error("Failed to get public key:", e);
    }
    // without the key the server certificate cannot be verified, so it is rejected
    if (key == null) {
      throw new CertificateException("No public key to verify the server certificate");
    }
    SignatureVerifier verifier = new SignatureVerifier(new RsaEngine());
    verifier.init(false, key);
    // The signature is checked over the leaf certificate's DER-encoded TBS part, the same bytes
    // the issuer signed, against getSignature's raw signature bytes.
    byte[] encodedTBS = chain[0].getTBSCertificate();
    verifier.update(encodedTBS, 0, encodedTBS.length);
    if (!verifier.verify(chain[0].getSignature())) {
      throw new CertificateException();
    }
  }

  public X509Certificate[] getAcceptedIssuers() {
    return delegate.getAcceptedIssuers();
  }
}
