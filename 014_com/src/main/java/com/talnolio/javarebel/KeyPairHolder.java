/*
 * Holds an encoded public and private key pair exactly as given; the arrays are not copied in or
 * out, so callers share them.
 */
package com.talnolio.javarebel;

public class KeyPairHolder {
    private final byte[] publicKey;
    private final byte[] privateKey;
  
    public KeyPairHolder(byte[] pub, byte[] priv) {
      this.publicKey = pub;
      this.privateKey = priv;
    }
  
    public byte[] getPublicKey() {
      return publicKey;
    }
  
  
    public byte[] getPrivateKey() {
      return privateKey;
    }
  }
