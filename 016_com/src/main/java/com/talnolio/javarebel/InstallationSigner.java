package com.talnolio.javarebel;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class InstallationSigner {

  private static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing-myJRebel");

  // PKCS#8-encoded RSA private key (placeholder)
  private static final byte[] privateKeyBytes = new byte[] {};

  /**
   * Returns null after logging if the RSA key factory is missing or the key bytes cannot be
   * parsed, so callers must not assume a key.
   */
  private static PrivateKey loadPrivateKey() {
    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
    try {
      KeyFactory keyFactory = KeyFactory.getInstance("RSA", SDKLicensingImpl.bcp());
      return keyFactory.generatePrivate(keySpec);
    } catch (NoSuchAlgorithmException e) {
      log.error("RSA algorithm doesn't exist? What?", e);
    } catch (InvalidKeySpecException e) {
      log.error("License Server private key seems to be corrupted!", e);
    }
    return null;
  }

  /**
   * Signs with SHA1withRSA. Checked security failures are wrapped in an unchecked
   * RuntimeException, so callers get no checked exception to handle.
   */
  public static byte[] sign(byte[] bytes) {
    try {
      Signature signature = Signature.getInstance("SHA1withRSA", SDKLicensingImpl.bcp());
      PrivateKey privateKey = loadPrivateKey();
      signature.initSign(privateKey);
      signature.update(bytes);
      return signature.sign();
    } catch (GeneralSecurityException e) {
      log.error("Something went wrong with signing installation information!", e);
      throw new RuntimeException("Exception while generating signature for installation information!", e);
    }
  }
}
