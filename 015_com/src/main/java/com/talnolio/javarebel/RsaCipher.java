/*
 * RSA helper on Bouncy Castle that creates 2048-bit key pairs and exchanges keys as DER-encoded
 * PKCS#1 RSAPublicKey and RSAPrivateKey bytes. Every public operation decodes the key bytes
 * afresh, then either signs and verifies with a SHA-1 digest signer or encrypts and decrypts one
 * block with PKCS#1 v1.5 padding. The byte arrays from generateKeyPair feed straight into sign,
 * verify, encrypt and decrypt, and digest gives a Base642-encoded SHA-1 of a UTF-8 string.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.bouncycastle.asn1.ASN1Primitive;
import com.talnolio.jrebel.bundled.org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import com.talnolio.jrebel.bundled.org.bouncycastle.asn1.pkcs.RSAPublicKey;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.AsymmetricBlockCipher;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.CipherParameters;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.CryptoException;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.InvalidCipherTextException;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.encodings.PKCS1Encoding;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.engines.RSAEngine;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

public class RsaCipher {
  /**
   * Modulus size; it also caps encrypt input, since PKCS#1 v1.5 padding leaves at most 256 - 11 =
   * 245 bytes per 2048-bit block, which a 32-byte AES key fits.
   */
  private static final int RSA_KEY_BITS = 2048;
  /**
   * Prime-test certainty, so a chosen prime is composite with probability below 2^-80.
   */
  private static final int CERTAINTY = 80;
  /**
   * Public exponent, given in hexadecimal.
   */
  private static final BigInteger PUBLIC_EXPONENT = new BigInteger("10001", 16);

  public static KeyPairBytes generateKeyPair() {
    try {
      // An unavailable algorithm throws here, and the catch below turns it into a
      // RuntimeException.
      SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
      RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
      generator.init(
        new RSAKeyGenerationParameters(
          PUBLIC_EXPONENT,
          rnd,
          RSA_KEY_BITS,
          CERTAINTY
        )
      );
      AsymmetricCipherKeyPair keyPair = generator.generateKeyPair();
      // The encode methods cast the generated keys, which works because the RSA generator yields
      // RSAKeyParameters and RSAPrivateCrtKeyParameters.
      return new KeyPairBytes(
        encodePublicKey(keyPair.getPublic()),
        encodePrivateKey(keyPair.getPrivate())
      );
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Hashes the message with SHA-1 and signs the digest with the private key; a 2048-bit key gives
   * a 256-byte signature.
   */
  public static byte[] sign(byte[] message, byte[] key) throws IOException, CryptoException {
    CipherParameters privateKey = decodePrivateKey(key);
    RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
    signer.init(true,privateKey);
    signer.update(message,0,message.length);
    return signer.generateSignature();
  }

  /**
   * A mismatched signature returns false rather than throwing; malformed key bytes surface as an
   * exception from decoding.
   */
  public static boolean verify(byte[] message, byte[] signature, byte[] key) throws IOException {
    CipherParameters publicKey = decodePublicKey(key);
    RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
    signer.init(false,publicKey);
    signer.update(message,0,message.length);
    return signer.verifySignature(signature);
  }

  /**
   * Encrypts one block only, with no chunking, so a message longer than 245 bytes under a 2048-bit
   * key is rejected by the cipher.
   */
  public static byte[] encrypt(byte[] message, byte[] key) throws IOException, InvalidCipherTextException {
    CipherParameters publicKey = decodePublicKey(key);
    AsymmetricBlockCipher encrypter = new PKCS1Encoding(new RSAEngine());
    encrypter.init(true,publicKey);
    return encrypter.processBlock(message,0,message.length);
  }

  /**
   * A wrong key or damaged ciphertext fails the padding check and throws
   * InvalidCipherTextException.
   */
  public static byte[] decrypt(byte[] message, byte[] key) throws IOException, InvalidCipherTextException {
    CipherParameters privateKey = decodePrivateKey(key);
    AsymmetricBlockCipher decrypter = new PKCS1Encoding(new RSAEngine());
    decrypter.init(false,privateKey);
    return decrypter.processBlock(message,0,message.length);
  }

  public static String digest(String message) {
    try {
      byte[] content = message.getBytes("UTF-8");
      SHA1Digest digest = new SHA1Digest();
      digest.update(content,0,content.length);
      byte[] buffer = new byte[digest.getDigestSize()];
      digest.doFinal(buffer,0);
      return new String(Base642.encode(buffer));
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes only the modulus and public exponent in the PKCS#1 structure, which is the format
   * decodePublicKey reads back.
   */
  private static byte[] encodePublicKey(CipherParameters key) throws IOException {
    RSAKeyParameters publicKey = (RSAKeyParameters) key;
    return new RSAPublicKey(
        publicKey.getModulus(),
        publicKey.getExponent()
    ).getEncoded();
  }

  /**
   * Writes all eight CRT values in RSAPrivateKey order; decodePrivateKey reads them back in the
   * same order.
   */
  private static byte[] encodePrivateKey(CipherParameters key) throws IOException {
    RSAPrivateCrtKeyParameters privateKey = (RSAPrivateCrtKeyParameters) key;
    return new RSAPrivateKey(
      privateKey.getModulus(),
      privateKey.getPublicExponent(),
      privateKey.getExponent(),
      privateKey.getP(),
      privateKey.getQ(),
      privateKey.getDP(),
      privateKey.getDQ(),
      privateKey.getQInv()
    ).getEncoded();
  }

  private static CipherParameters decodePublicKey(byte[] key) throws IOException {
    RSAPublicKey spki = RSAPublicKey.getInstance(ASN1Primitive.fromByteArray(key));
    return new RSAKeyParameters(false, spki.getModulus(), spki.getPublicExponent());
  }

  private static CipherParameters decodePrivateKey(byte[] key) throws IOException {
    RSAPrivateKey pki = RSAPrivateKey.getInstance(ASN1Primitive.fromByteArray(key));
    return new RSAPrivateCrtKeyParameters(
      pki.getModulus(),
      pki.getPublicExponent(),
      pki.getPrivateExponent(),
      pki.getPrime1(),
      pki.getPrime2(),
      pki.getExponent1(),
      pki.getExponent2(),
      pki.getCoefficient()
    );
  }
}
