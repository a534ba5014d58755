package com.talnolio.licensing;

import com.talnolio.bundled.org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import com.talnolio.bundled.org.bouncycastle.crypto.util.PublicKeyFactory;

import java.io.IOException;

public class LicenseKeyPair {
  private static final byte[] shortKeyData = {}; // placeholder for the DER-encoded RSA public key

  private static final byte[] longKeyData = {}; // placeholder for the DER-encoded RSA public key

  public static final AsymmetricKeyParameter loadShortKey() throws IOException {
    // Each call decodes afresh with no caching; the empty placeholder fails with an IOException.
    return PublicKeyFactory.createKey(shortKeyData);
  }

  public static final AsymmetricKeyParameter loadLongKey() throws IOException {
    // Same as the short key, reading the long key bytes.
    return PublicKeyFactory.createKey(longKeyData);
  }
}
