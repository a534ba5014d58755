package com.talnolio.licensing;

import com.talnolio.javarebel.LicenseInfo;
import com.talnolio.javarebel.BytesDeserializer;

import java.io.IOException;

public class LicenseKeyPair {
  private static final byte[] shortKeyData = {}; // placeholder for the DER-encoded RSA public key

  private static final byte[] longKeyData = {}; // placeholder for the DER-encoded RSA public key

  public static final LicenseInfo loadShortKey() throws IOException {
    // Each call deserializes afresh with no caching; a non-LicenseInfo result fails the cast.
    return (LicenseInfo) BytesDeserializer.deserialize(shortKeyData);
  }

  public static final LicenseInfo loadLongKey() throws IOException {
    // Same as the short key, reading the long key bytes.
    return (LicenseInfo) BytesDeserializer.deserialize(longKeyData);
  }
}
