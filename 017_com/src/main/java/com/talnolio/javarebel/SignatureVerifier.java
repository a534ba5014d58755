/*
 * Checks RSA signatures over SHA-1 digests against one embedded public key, decoded from Base64
 * once at class load. verify(String) signs over the string's bytes in the platform default
 * charset, so signer and verifier must agree on that encoding.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import com.talnolio.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;
import com.talnolio.bundled.org.bouncycastle.crypto.util.PublicKeyFactory;

import java.io.IOException;

public class SignatureVerifier {

  private static final byte[] encodedPublicKey = ByteCodec.encodeToBytes("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDJ60nub7/mjzoisv4FRDCxag8v" +
      "b2ChsOmgY88qu6iLDXRTZjlALNmkKa1rFwv/i6hHONeKIsckaQZDDUlj4MoFnDl+" +
      "JGZwuNlsiZgNDRguNDe9AL6OwBU3qtDJNiQjY5zcfp02KpV2wVBUmoSN6i8JgL9I" +
      "ciU1RUtZo9eFKXBz4wIDAQAB"
  );

  public static final RSAKeyParameters getPublicKey() {
    try {
      // The key is parsed from its encoded form on each call; an IOException from parsing becomes
      // an unchecked RuntimeException.
      return (RSAKeyParameters) PublicKeyFactory.createKey(encodedPublicKey);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static boolean verify(String message, byte[] signature) {
    return verify(message.getBytes(), signature);
  }

  public static boolean verify(byte[] message, byte[] signature) {
    // A new signer is built per call, so no signer state is shared between calls; init(false, ...)
    // puts it in verification mode.
    RSADigestSigner verifier = new RSADigestSigner(new SHA1Digest());
    verifier.init(false, getPublicKey());
    verifier.update(message, 0, message.length);
    return verifier.verifySignature(signature);
  }

}
