package com.talnolio.jrebel.remoting.crypto;

import com.talnolio.javarebel.KeyPairBytes;
import com.talnolio.javarebel.RsaCipher;

import java.io.IOException;

import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.CryptoException;

/**
 * The IDE side of upload encryption: makes the key pair whose public half goes into
 * rebel-remote.xml, and signs and checks with it, in the same key encoding as the agent.
 */
public class RSAHelper {

  private RSAHelper() {
  }

  public static KeyPair generateKeyPair() {
    KeyPairBytes keys = RsaCipher.generateKeyPair();
    return new KeyPair(keys.getPublicKey(), keys.getPrivateKey());
  }

  public static byte[] sign(byte[] data, byte[] privateKey) throws IOException, CryptoException {
    return RsaCipher.sign(data, privateKey);
  }

  public static boolean verify(byte[] data, byte[] signature, byte[] publicKey) throws IOException {
    return RsaCipher.verify(data, signature, publicKey);
  }

  /** An encoded key pair. */
  public static class KeyPair {
    private final byte[] publicKey;
    private final byte[] privateKey;

    public KeyPair(byte[] publicKey, byte[] privateKey) {
      this.publicKey = publicKey;
      this.privateKey = privateKey;
    }

    public byte[] getPublic() {
      return publicKey;
    }

    public byte[] getPrivate() {
      return privateKey;
    }
  }
}
