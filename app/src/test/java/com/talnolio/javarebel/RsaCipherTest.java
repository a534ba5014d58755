package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import com.talnolio.jrebel.bundled.org.bouncycastle.asn1.ASN1Primitive;
import com.talnolio.jrebel.bundled.org.bouncycastle.asn1.pkcs.RSAPublicKey;

import org.junit.Test;

/**
 * The key pair that goes into rebel-remote.xml is made with a modulus of 2048 bits.
 */
public class RsaCipherTest {

  @Test
  public void generatedKeysHaveA2048BitModulus() throws Exception {
    KeyPairBytes keys = RsaCipher.generateKeyPair();
    RSAPublicKey publicKey = RSAPublicKey.getInstance(ASN1Primitive.fromByteArray(keys.getPublicKey()));
    assertTrue(publicKey.getModulus().bitLength() >= 2048);
  }
}
