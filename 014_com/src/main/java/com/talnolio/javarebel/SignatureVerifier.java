/*
 * Checks signatures against one embedded public key. The key text is turned into bytes once when
 * the class loads and deserialized into a LicenseKey on every getPublicKey call. A new
 * RsaSignatureVerifier is built for each check, and a failure to deserialize the key surfaces as a
 * RuntimeException.
 */
package com.talnolio.javarebel;

import java.io.IOException;

/**
 * Verifies a signature with the known public key.
 */
public class SignatureVerifier {

  private static final String PUBLIC_KEY_PEM =
      "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQ93CP6SjEneDizCF1P/MaBGf582voNNFcu8oMhgdTZ/N6qa6O7XJDr1FSCyaDdKSsPCdxPK7Y4Usq/fOPas2kCgYcRS/iebrtPEFZ/7TLfk39HLuTEjzo0/CNvjVsgWeh9BYznFaxFDLx7fLKqCQ6w1OKScnsdqwjpaXwXqiulwIDAQAB";
  private static final byte[] PUBLIC_KEY_BYTES = BytesUtil.textToBytes(PUBLIC_KEY_PEM);

  public static final LicenseKey getPublicKey() {
    try {
      return (LicenseKey) KeyDeserializer.deserialize(PUBLIC_KEY_BYTES);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static boolean verifyText(String text, byte[] signature) {
    return verifyBytes(text.getBytes(), signature);
  }

  public static boolean verifyBytes(byte[] bytes, byte[] signature) {
    RsaSignatureVerifier verifier = new RsaSignatureVerifier(new RsaEngine());
    verifier.init(false, getPublicKey());
    verifier.update(bytes, 0, bytes.length);
    return verifier.verify(signature);
  }
  
}
