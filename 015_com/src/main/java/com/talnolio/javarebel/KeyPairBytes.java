/*
 * Holds an encoded RSA public and private key pair as byte arrays, as RsaCipher.generateKeyPair
 * returns them; the arrays are stored and handed out as given.
 */
package com.talnolio.javarebel;

public class KeyPairBytes {
  
  private final byte[] publicKey;
  private final byte[] privateKey;

  public KeyPairBytes(byte[] publicKey, byte[] privateKey) {
    this.publicKey = publicKey;
    this.privateKey = privateKey;
  }
  
  public byte[] getPublicKey() {
    return publicKey;
  }

  public byte[] getPrivateKey() {
    return privateKey;
  }

}
