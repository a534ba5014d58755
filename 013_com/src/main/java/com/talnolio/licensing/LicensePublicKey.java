/*
 * Decodes the embedded X.509 bytes into an RSA PublicKey through KeyFactory on every call, with no
 * caching.
 */
package com.talnolio.licensing;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

public class LicensePublicKey {
  // X.509-encoded RSA public key
  private static final byte[] publicKeyBytes = new byte[] {/* placeholder */};


  /**
   * Bytes that are not a valid X.509 RSA key make generatePublic throw InvalidKeySpecException.
   */
  public static final PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
    KeySpec pub = new X509EncodedKeySpec(publicKeyBytes);
    KeyFactory kf = KeyFactory.getInstance("RSA");
    return kf.generatePublic(pub);
  }

}
