/*
 * Checks a signature over a string or byte array against one embedded public key. The key text is
 * turned into bytes once at class load, parsed into key parameters on every verification, and
 * passed with the input to a SignatureEngine built over a new Digest.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public class SignatureVerifier {

  private static final String  publicKeyText  = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQ93CP6SjEneDizCF1P/MaBGf582voNNFcu8oMhgdTZ/N6qa6O7XJDr1FSCyaDdKSsPCdxPK7Y4Usq/fOPas2kCgYcRS/iebrtPEFZ/7TLfk39HLuTEjzo0/CNvjVsgWeh9BYznFaxFDLx7fLKqCQ6w1OKScnsdqwjpaXwXqiulwIDAQAB";
  private static final byte[] publicKeyBytes  = CodecUtils.stringToBytes(publicKeyText);

  public static final PublicKeyParameters loadPublicKey() {
    try {
      return (PublicKeyParameters) KeyReader.readPublicKey(publicKeyBytes);
    } catch (IOException e) {
      // A key that cannot be read becomes an unchecked exception, so verify and verifyBytes never
      // throw IOException.
      throw new RuntimeException(e);
    }
  }

  public static boolean verify(String input, byte[] signature) {
    // getBytes uses the platform default charset, so a non-ASCII string can give different bytes,
    // and a different result, on different JVMs.
    byte[] inputBytes = input.getBytes();
    return verifyBytes(inputBytes, signature);
  }

  public static boolean verifyBytes(byte[] inputBytes, byte[] signature) {
    Digest digest = new Digest();
    SignatureEngine signatureEngine = new SignatureEngine(digest);
    signatureEngine.init(false, loadPublicKey());
    signatureEngine.update(inputBytes, 0, inputBytes.length);
    return signatureEngine.verifySignature(signature);
  }

}
