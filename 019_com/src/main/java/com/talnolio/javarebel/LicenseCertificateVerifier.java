/*
 * Accepts a server certificate chain only when the first certificate's to-be-signed bytes verify,
 * with SHA-1 and RSA, against the key from LicenseKeyPair.loadShortKey. The alg argument and the
 * rest of the chain are ignored. If loading the key throws IOException, the error is logged and
 * verify returns false. getKeyStore supplies no key store.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import com.talnolio.bundled.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.talnolio.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;
import com.talnolio.licensing.LicenseKeyPair;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Verifies that the certificate is signed by the key we have - subject name is not checked or anything.
 */
class LicenseCertificateVerifier implements CertificateVerifier {
  private static final Logger LOG = LoggerFactory.getLogger("Licensing-LS1");

  public boolean verify(X509Certificate[] certs, String alg) throws CertificateException {
    AsymmetricKeyParameter lk = null;
    try {
      lk = LicenseKeyPair.loadShortKey();
    } catch (IOException e) {
      LOG.error(e);
    }

    if (lk != null) {
      RSADigestSigner verifier = new RSADigestSigner(new SHA1Digest());
      verifier.init(false, lk);
      // certs must hold at least one certificate; an empty array throws
      // ArrayIndexOutOfBoundsException here.
      byte[] b = certs[0].getTBSCertificate();
      verifier.update(b, 0, b.length);
      if (verifier.verifySignature(certs[0].getSignature())) {
        return true;
      }
    }

    return false;
  }

  public KeyStore getKeyStore() {
    return null;
  }
}
