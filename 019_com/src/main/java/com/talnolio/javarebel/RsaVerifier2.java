/*
 * Checks RSA signatures against one public key embedded as Base64 text. The text is decoded once
 * at class load, while each verifyBytes call deserializes a fresh key and builds a new verifier.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public class RsaVerifier2 {
  private static final String PUBLIC_KEY_BASE64 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQ93CP6SjEneDizCF1P/MaBGf582voNNFcu8oMhgdTZ/N6qa6O7XJDr1FSCyaDdKSsPCdxPK7Y4Usq/fOPas2kCgYcRS/iebrtPEFZ/7TLfk39HLuTEjzo0/CNvjVsgWeh9BYznFaxFDLx7fLKqCQ6w1OKScnsdqwjpaXwXqiulwIDAQAB";

  private static final byte[] PUBLIC_KEY_BYTES = Base64Codec.decodeBase64(PUBLIC_KEY_BASE64);

  public static final LicenseInfo getPublicKey() {
    try {
      // An IOException from deserializing is rethrown unchecked.
      return (LicenseInfo) BytesDeserializer.deserialize(PUBLIC_KEY_BYTES);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Uses the platform default charset to get the bytes.
   */
  public static boolean verifyString(String data, byte[] signature) {
    return verifyBytes(data.getBytes(), signature);
  }

  public static boolean verifyBytes(byte[] data, byte[] signature) {
    RsaVerifier verifier = new RsaVerifier(new Digest());
    verifier.init(false, getPublicKey());
    verifier.update(data, 0, data.length);
    return verifier.verify(signature);
  }

}
