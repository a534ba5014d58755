package com.talnolio.javarebel;

import java.io.IOException;

/**
 * Verifies signatures against the embedded public license key.
 */
public class LicenseSignatureVerifier {

  /**
   * Base64 text of the encoded public key. It is converted to bytes once, when the class loads.
   */
  private static final String PUBLIC_KEY_BASE64 =
      "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDJ60nub7/mjzoisv4FRDCxag8vb2ChsOmgY88qu6iLDXRTZjlALNmkKa1rFwv/i6hHONeKIsckaQZDDUlj4MoFnDl+JGZwuNlsiZgNDRguNDe9AL6OwBU3qtDJNiQjY5zcfp02KpV2wVBUmoSN6i8JgL9IciU1RUtZo9eFKXBz4wIDAQAB";

  /**
   * An exception thrown here surfaces as a class initialization error on first use of this class.
   */
  private static final byte[] PUBLIC_KEY_BYTES = BytesUtil.textToBytes(PUBLIC_KEY_BASE64);

  /**
   * Returns a public license key to be used for signature verification.
   * 
   * @return public license key
   */
  public static final LicenseKey getPublicKey() {
    // The key is deserialized again on every call. An IOException is rethrown unchecked, so verify
    // throws instead of returning false.
    try {
      return (LicenseKey) KeyDeserializer.deserialize(PUBLIC_KEY_BYTES);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Verifies a signature for the given data.
   * 
   * @param text data that was signed
   * @param sig signature to be verified
   * @return true if signature is valid, false otherwise
   */
  public static boolean verify(String text, byte[] sig) {
    // getBytes() uses the platform default charset. Non-ASCII text verifies only if it was signed
    // with the same encoding. A null text throws NullPointerException.
    return verify(text.getBytes(), sig);
  }

  /**
   * Verifies a signature for the given data.
   * 
   * @param data data that was signed
   * @param sig signature to be verified
   * @return true if signature is valid, false otherwise
   */
  public static boolean verify(byte[] data, byte[] sig) {
    // A new verifier is built on every call, so calls share no state. The whole data array is fed
    // in before the check.
    RsaSignatureVerifier verifier = new RsaSignatureVerifier(new RsaEngine());
    verifier.init(false, getPublicKey());
    verifier.update(data, 0, data.length);
    return verifier.verifySignature(sig);
  }

}
