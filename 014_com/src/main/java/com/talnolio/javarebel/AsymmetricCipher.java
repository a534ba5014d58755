/*
 * Static helpers for public-key key generation, signing, verification and encryption, with keys
 * passed around as encoded byte arrays. generateKeyPair encodes the generated keys through
 * publicKeyBytes and privateKeyBytes, and the other operations turn those bytes back into key
 * objects through parsePublicKey and parsePrivateKey, so each encode and parse pair must stay in
 * step. Each call builds fresh engines and no state is kept between calls.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

public class AsymmetricCipher {

    /**
     * Key size in bits and prime-test certainty handed to the key generator; together with the
     * fixed public exponent they are used only by generateKeyPair.
     */
    private static final int KEY_BITS = 1024;
    private static final int CERTAINTY = 80;
    private static final BigInteger PUBLIC_EXPONENT = new BigInteger("10001", 16);
  
    /**
     * Any failure, including an unavailable random algorithm, is rethrown as a RuntimeException,
     * so callers never see a checked exception here.
     */
    public static KeyPairHolder generateKeyPair() {
      try {
        SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
  
        RsaKeyGenerator generator = new RsaKeyGenerator();
        generator.init( new RsaKeyGenParameters(
            PUBLIC_EXPONENT,
            rnd,
            KEY_BITS,
            CERTAINTY));
  
        GeneratedKeyPair keys = generator.generateKeyPair();
  
        return new KeyPairHolder(publicKeyBytes(keys.getPublic()), privateKeyBytes(keys.getPrivate()));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  
    public static byte[] sign(byte[] data, byte[] privateKey) throws IOException, CryptoFailureException {
      KeyMaterial key = parsePrivateKey(privateKey);
  
      RsaSignatureVerifier engine = new RsaSignatureVerifier(new RsaEngine());
      // true selects signing with the private key; verify uses the same engine type with false and
      // the public key.
      engine.init(true, key);
      engine.update(data, 0, data.length);
  
      return engine.generateSignature();
    }
  
    public static boolean verify(byte[] data, byte[] signature, byte[] publicKey) throws IOException {
      KeyMaterial key = parsePublicKey(publicKey);
  
      RsaSignatureVerifier engine = new RsaSignatureVerifier(new RsaEngine());
      engine.init(false, key);
      engine.update(data, 0, data.length);
  
      return engine.verifySignature(signature);
    }
  
    public static byte[] encrypt(byte[] data, byte[] publicKey) throws IOException, InvalidCipherDataException {
      KeyMaterial key = parsePublicKey(publicKey);
  
      // The whole input goes through one processBlock call, so it is handled as a single block
      // rather than streamed; decrypt works the same way.
      AsymmetricCipherEngine engine = new PaddedAsymmetricCipher(new AsymmetricCipherCore());
      engine.init(true, key);
  
      return engine.processBlock(data, 0, data.length);
    }
  
    public static byte[] decrypt(byte[] data, byte[] privateKey) throws IOException, InvalidCipherDataException {
      KeyMaterial key = parsePrivateKey(privateKey);
  
      AsymmetricCipherEngine engine = new PaddedAsymmetricCipher(new AsymmetricCipherCore());
      engine.init(false, key);
  
      return engine.processBlock(data, 0, data.length);
    }
  
    /**
     * Hashes the UTF-8 bytes of val with the engine's digest and returns the result as Base64
     * text, sized by getDigestSize; any failure is rethrown unchecked.
     */
    public static String digestBase64(String val) {
      try {
        byte[] data = val.getBytes("UTF-8");
  
        RsaEngine engine = new RsaEngine();
        engine.update(data, 0, data.length);
  
        byte[] dig = new byte[engine.getDigestSize()];
        engine.doFinal(dig, 0);
  
        return new String(Base64Codec.encodeBase64(dig));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  
    /**
     * The cast requires the generated public key to be a LicenseKey; any other key type fails with
     * ClassCastException.
     */
    private static byte[] publicKeyBytes(KeyMaterial key) throws IOException {
      LicenseKey pubKey = (LicenseKey) key;
  
      return new PublicKeyStructure(
        pubKey.getModulus(),
        pubKey.getExponent())
        .getEncoded();
    }
  
    private static byte[] privateKeyBytes(KeyMaterial key) throws IOException {
      PrivateCrtKey privKey = (PrivateCrtKey) key;
  
      // The CRT components are written in a fixed order that parsePrivateKey reads back field by
      // field, so the two lists must change together.
      return new PrivateKeyStructure(
          privKey.getModulus(),
          privKey.getPublicExponent(),
          privKey.getExponent(),
          privKey.getPrimeP(),
          privKey.getPrimeQ(),
          privKey.getPrimeExponentP(),
          privKey.getPrimeExponentQ(),
          privKey.getCrtCoefficient())
          .getEncoded();
    }
  
    private static KeyMaterial parsePublicKey(byte[] data) throws IOException {
      // Reads back the DER structure written by publicKeyBytes and keeps only the modulus and
      // public exponent.
      PublicKeyStructure key = PublicKeyStructure.fromObject(DerReader.read(data));
  
      return new LicenseKey(false, key.getModulus(), key.getPublicExponent());
    }
  
    private static KeyMaterial parsePrivateKey(byte[] data) throws IOException {
      PrivateKeyStructure key = PrivateKeyStructure.fromObject(DerReader.read(data));
  
      PrivateCrtKey priv = new PrivateCrtKey(
          key.getModulus(),
          key.getPublicExponent(),
          key.getPrivateExponent(),
          key.getPrime1(),
          key.getPrime2(),
          key.getExponent1(),
          key.getExponent2(),
          key.getCoefficient()
          ); 
  
      return priv;
    }
  
  }
