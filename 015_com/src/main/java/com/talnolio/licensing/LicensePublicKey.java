/*
 * Parses the embedded public key bytes into key parameters, reading them again on every call
 * rather than caching the result.
 */
package com.talnolio.licensing;

import com.talnolio.javarebel.PublicKeyParameters;
import com.talnolio.javarebel.KeyReader;

import java.io.IOException;

public class LicensePublicKey {

  private static final byte[] publicKey = new byte[] {
    /* DER-encoded public key */
  };

  public static final PublicKeyParameters getPublicKey() throws IOException {
    return (PublicKeyParameters) KeyReader.readKey(publicKey);
  }

}
