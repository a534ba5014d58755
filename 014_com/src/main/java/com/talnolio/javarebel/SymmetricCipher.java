/*
 * Symmetric encryption with a per-instance key and a fresh random IV for every encrypt call.
 * encrypt prefixes the IV to the output and decrypt splits it off again, and both run the data
 * through transform with a padded block cipher. The string variants add UTF-8 and Base64 around
 * them, and keys and IVs come from one shared SecureRandom.
 */
package com.talnolio.javarebel;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

public class SymmetricCipher {

  /**
   * Sizes in bytes: generateKey returns 32-byte keys, and every ciphertext starts with a 16-byte
   * IV.
   */
  private static final int KEY_SIZE = 32;
  private static final int IV_SIZE = 16;

  private static final SecureRandom RANDOM;

  static {
    SecureRandom rnd = null;
    try {
      rnd = SecureRandom.getInstance("SHA1PRNG");
    } catch (Exception e) {
      // RANDOM stays null when the algorithm is unavailable
    }
    RANDOM = rnd;
  }

  public static byte[] generateKey() {
    byte[] key = new byte[KEY_SIZE];
    RANDOM.nextBytes(key);
    return key;
  }
  
  public static byte[] generateIv() {
    byte[] iv = new byte[IV_SIZE];
    RANDOM.nextBytes(iv);
    return iv;
  }

  private final byte[] key;

  public SymmetricCipher(byte[] key) {
    // The key is copied, so later changes to the caller's array do not affect this instance.
    this.key = new byte[key.length];
    System.arraycopy(key, 0, this.key, 0, key.length);
  }

  public String encryptString(String val) {
    if (val == null) throw new IllegalArgumentException("data is NULL");
    try {
      byte[] encrypted = encrypt(val.getBytes("UTF-8"));
      return new String(Base64Codec.encodeBase64(encrypted));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Because the IV is new on each call, encrypting the same data twice gives different output.
   */
  public byte[] encrypt(byte[] data) {
    try {
      byte[] iv = generateIv();      
      IvKeyParameters key = new IvKeyParameters(
        new SecretKeyParameter(this.key),
        iv
      );
      
      PaddedCipher cipher = new PaddedCipher(
          new BlockModeCipher(
              new BlockCipherEngine()));
      cipher.init(true, key);
  
      byte[] out = transform(cipher, data);
  
      // the IV is prepended to the cipher text
      byte[] res = new byte[iv.length + out.length];
      System.arraycopy(iv, 0, res, 0, IV_SIZE);
      System.arraycopy(out, 0, res, IV_SIZE, out.length);
          
      return res;
    } catch (CryptoFailureException e) {
      throw new RuntimeException(e);
    }    
  }

  public byte[] decrypt(byte[] data) {
    try {
        byte[] iv = new byte[IV_SIZE];
        // Input shorter than IV_SIZE makes this length negative, and the allocation throws
        // NegativeArraySizeException.
        byte[] enc = new byte[data.length - IV_SIZE];
        System.arraycopy(data, 0, iv, 0, IV_SIZE);
        System.arraycopy(data, IV_SIZE, enc, 0, enc.length);
        
        IvKeyParameters key = new IvKeyParameters(
          new SecretKeyParameter(this.key),
          iv
        );
        
        PaddedCipher cipher = new PaddedCipher(
            new BlockModeCipher(
                new BlockCipherEngine()));
        
        cipher.init(false, key);
    
        return transform(cipher, enc);
    } catch (CryptoFailureException e) {
      throw new RuntimeException(e);
    }    
  }

  public String decryptString(String val) {
    try {
      byte[] res = decrypt(Base64Codec.decodeBase64(val));
      return new String(res, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }    
  }

  private byte[] transform(PaddedCipher cipher, byte[] data) throws CryptoFailureException {
    // getOutputSize is only an upper bound, so the real count from processBytes plus doFinal
    // decides the result length; for example, 32 bytes allocated and 20 written yields a 20-byte
    // array.
    byte[] out = new byte[cipher.getOutputSize(data.length)];
    int pos = cipher.processBytes(data, 0, data.length, out, 0);
    pos += cipher.doFinal(out, pos);
    byte[] res = new byte[pos];
    System.arraycopy(out, 0, res, 0, pos);
    return res;
  }
}
