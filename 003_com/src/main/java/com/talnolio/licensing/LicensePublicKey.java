/*
 * Decodes a fixed DER-encoded RSA public key held in a byte array into a LicenseKey, using
 * KeyDecoder.decode and a cast.
 */
package com.talnolio.licensing;

import com.talnolio.javarebel.KeyDecoder;
import com.talnolio.javarebel.LicenseKey;

import java.io.IOException;

public class LicensePublicKey {

  // DER-encoded RSA public key
  private static final byte[] publicKeyBytes = new byte[] { /* PUBLIC_KEY_BYTES */ };


  public final static LicenseKey loadPublicKey() throws IOException {
    return (LicenseKey) KeyDecoder.decode(publicKeyBytes);
  }
  
}
