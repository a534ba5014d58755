/*
 * Checks a SHA1withRSA signature against one embedded X.509-encoded RSA public key. Every checked
 * cryptographic failure gives false rather than an exception. Runtime exceptions, such as one from
 * null data, are not caught.
 */
package com.talnolio.javarebel;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {

  private static final String publicKeyString = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDJ60nub7/mjzoisv4FRDCxag8vb2ChsOmgY88qu6iLDXRTZjlALNmkKa1rFwv/i6hHONeKIsckaQZDDUlj4MoFnDl+JGZwuNlsiZgNDRguNDe9AL6OwBU3qtDJNiQjY5zcfp02KpV2wVBUmoSN6i8JgL9IciU1RUtZo9eFKXBz4wIDAQAB";

  /**
   * Decoded once when the class is initialized. The PublicKey itself is rebuilt on every verify
   * call.
   */
  private static final byte[] publicKeyBytes = Base64Decoder
    .decode(publicKeyString);

  private static final PublicKey loadPublicKey() throws InvalidKeySpecException, NoSuchAlgorithmException {
    X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    return keyFactory.generatePublic(publicKeySpec);
  }

  public static boolean verify(String data, byte[] sigBytes) {
    // The text is encoded as UTF-8, so the signature must cover the UTF-8 bytes.
    return verify(data.getBytes(StandardCharsets.UTF_8), sigBytes);
  }

  public static boolean verify(byte[] data, byte[] sigBytes) {
    try {
      Signature sig = Signature.getInstance("SHA1withRSA");

      sig.initVerify(loadPublicKey());
      sig.update(data);
      // A malformed signature can throw SignatureException, which the catch below turns into
      // false.
      return sig.verify(sigBytes);
    } catch (NoSuchAlgorithmException e) {
      return false;
    } catch (SignatureException e) {
      return false;
    } catch (InvalidKeyException e) {
      return false;
    } catch (InvalidKeySpecException e) {
      return false;
    }
  }

}
