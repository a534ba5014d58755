/*
 * Produces SHA1withRSA signatures over bytes supplied by the caller. The signing key is an RSA
 * private key rebuilt from an embedded PKCS#8 DER byte array. sign gets a Signature from the
 * shared provider, initializes it with the key from loadPrivateKey, feeds in the bytes and returns
 * the raw signature. Any security failure is logged and rethrown unchecked.
 */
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

/**
 * Class for signing the user,home,GUID string with the private key.
 * 
 */
public final class InstallationSigner {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-myJRebel");

  // PKCS#8 DER-encoded RSA private key
  private static final byte[] PRIVATE_KEY_DER = new byte[] { /* PRIVATE_KEY_PLACEHOLDER */ };

  /**
   * The key is rebuilt on every call and never cached. If the RSA algorithm is missing or the key
   * spec cannot be parsed, the error is logged and the method returns null instead of throwing.
   */
  private static PrivateKey loadPrivateKey() {
    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(PRIVATE_KEY_DER);
    try {
      KeyFactory factory = KeyFactory.getInstance("RSA", ProviderHolder.getProvider());
      return factory.generatePrivate(spec);
    }
    catch (NoSuchAlgorithmException e) {
      LOG.error("RSA algorithm doesn't exist? What?", e);
      return null;
    }
    catch (InvalidKeySpecException e) {
      LOG.error("License Server private key seems to be corrupted!", e);
      return null;
    }
  }

  public static byte[] sign(byte[] bytes) {
    try {
      // The signature and the key factory in loadPrivateKey both come from the provider returned
      // by ProviderHolder.getProvider().
      Signature signer = Signature.getInstance("SHA1withRSA", ProviderHolder.getProvider());
      // Because the key is loaded here, every signature parses the DER bytes again.
      signer.initSign(loadPrivateKey());

      signer.update(bytes);

      return signer.sign();
    }
    catch (GeneralSecurityException e) {
      LOG.error("Something went wrong with signing installation information!", e);
      // Wrapping the error in an unchecked exception means callers get no null result. The failure
      // propagates up through them.
      throw new RuntimeException("Exception while generating signature for installation information!", e);
    }
  }
}
