package com.talnolio.javarebel;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

public class RsaCipher {
  private static final int RSA_KEY_BITS = 1024;
  private static final int CERTAINTY = 80;
  private static final BigInteger PUBLIC_EXPONENT = new BigInteger("10001", 16);

  public static KeyPairBytes generateKeyPair() {
    try {
      SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
      RsaKeyPairGenerator generator = new RsaKeyPairGenerator();
      generator.init(
        new RsaKeyGenerationParameters(
          PUBLIC_EXPONENT,
          rnd,
          RSA_KEY_BITS,
          CERTAINTY
        )
      );
      AsymmetricKeyPair keyPair = generator.generateKeyPair();
      return new KeyPairBytes(
        encodePublicKey(keyPair.getPublic()),
        encodePrivateKey(keyPair.getPrivate())
      );
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static byte[] sign(byte[] message, byte[] key) throws IOException, CryptoException {
    CipherParameters privateKey = decodePrivateKey(key);
    RsaDigestSigner signer = new RsaDigestSigner(new HashDigest());
    signer.init(true,privateKey);
    signer.update(message,0,message.length);
    return signer.generateSignature();
  }

  public static boolean verify(byte[] message, byte[] signature, byte[] key) throws IOException {
    CipherParameters publicKey = decodePublicKey(key);
    RsaDigestSigner signer = new RsaDigestSigner(new HashDigest());
    signer.init(false,publicKey);
    signer.update(message,0,message.length);
    return signer.verifySignature(signature);
  }

  public static byte[] encrypt(byte[] message, byte[] key) throws IOException, InvalidCipherTextException {
    CipherParameters publicKey = decodePublicKey(key);
    AsymmetricBlockCipher encrypter = new PaddedAsymmetricBlockCipher(new RsaEngine());
    encrypter.init(true,publicKey);
    return encrypter.processBlock(message,0,message.length);
  }

  public static byte[] decrypt(byte[] message, byte[] key) throws IOException, InvalidCipherTextException {
    CipherParameters privateKey = decodePrivateKey(key);
    AsymmetricBlockCipher decrypter = new PaddedAsymmetricBlockCipher(new RsaEngine());
    decrypter.init(false,privateKey);
    return decrypter.processBlock(message,0,message.length);
  }

  public static String digest(String message) {
    try {
      byte[] content = message.getBytes("UTF-8");
      HashDigest digest = new HashDigest();
      digest.update(content,0,content.length);
      byte[] buffer = new byte[digest.getDigestSize()];
      digest.doFinal(buffer,0);
      return new String(Base642.encode(buffer));
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static byte[] encodePublicKey(CipherParameters key) throws IOException {
    RsaKeyParameters publicKey = (RsaKeyParameters) key;
    return new RsaPublicKeyStructure(
        publicKey.getModulus(),
        publicKey.getExponent()
    ).getEncoded();
  }

  private static byte[] encodePrivateKey(CipherParameters key) throws IOException {
    RsaPrivateCrtKeyParameters privateKey = (RsaPrivateCrtKeyParameters) key;
    return new RsaPrivateKeyStructure(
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
    RsaPublicKeyStructure spki = RsaPublicKeyStructure.getInstance(Asn1Primitive.fromByteArray(key));
    return new RsaKeyParameters(false, spki.getModulus(), spki.getPublicExponent());
  }

  private static CipherParameters decodePrivateKey(byte[] key) throws IOException {
    RsaPrivateKeyStructure pki = RsaPrivateKeyStructure.getInstance(Asn1Primitive.fromByteArray(key));
    return new RsaPrivateCrtKeyParameters(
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
