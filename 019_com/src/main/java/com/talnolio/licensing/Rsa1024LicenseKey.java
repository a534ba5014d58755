/*
 * Turns a fixed embedded byte array into a LicenseInfo through BytesDeserializer, decoding it
 * again on each call.
 */
package com.talnolio.licensing;

import com.talnolio.javarebel.LicenseInfo;
import com.talnolio.javarebel.BytesDeserializer;

import java.io.IOException;

public class Rsa1024LicenseKey {
  private static final byte[] keyData = {}; // placeholder for the DER-encoded RSA public key

  public static final LicenseInfo loadKey() throws IOException {
    // An IOException from deserializing reaches the caller, and a result that isn't a LicenseInfo
    // raises ClassCastException.
    return (LicenseInfo) BytesDeserializer.deserialize(keyData);
  }
}
