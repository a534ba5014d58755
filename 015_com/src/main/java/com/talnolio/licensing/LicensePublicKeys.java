/*
 * Holds two embedded public keys, primary and secondary, and parses either into key parameters on
 * request, reading its bytes again on each call.
 */
package com.talnolio.licensing;

import com.talnolio.javarebel.PublicKeyParameters;
import com.talnolio.javarebel.KeyReader;

import java.io.IOException;

public class LicensePublicKeys {

  private static final byte[] primaryKey = new byte[] {
    /* DER-encoded public key */
  };
  
  private static final byte[] secondaryKey = new byte[] {
    /* DER-encoded public key */
  };

  /**
   * The cast throws ClassCastException if the parsed key is not a PublicKeyParameters.
   */
  public static final PublicKeyParameters getPrimaryKey() throws IOException {
    return (PublicKeyParameters) KeyReader.readKey(primaryKey);
  }
  
  public static final PublicKeyParameters getSecondaryKey() throws IOException {
    return (PublicKeyParameters) KeyReader.readKey(secondaryKey);
  }

}
