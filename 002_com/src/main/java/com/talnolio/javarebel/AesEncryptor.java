/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, under one fixed key.
 * encrypt draws a fresh random IV on each call and puts it in front of the ciphertext, and decrypt
 * splits that layout apart again, so each method works only on the other's output.
 */
package com.talnolio.javarebel;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {
  /**
   * A 32-byte key makes this AES-256; generateKey fills this many random bytes.
   */
  public final static int KEY_LENGTH = 32;
  public final static int IV_LENGTH = 16;

  private final static SecureRandom random = new SecureRandom();

  private final byte[] key;

  public static byte[] generateKey() {
    byte[] key = new byte[KEY_LENGTH];
    random.nextBytes(key);
    return key;
  }

  private static byte[] generateIv() {
    byte[] iv = new byte[IV_LENGTH];
    random.nextBytes(iv);
    return iv;
  }

  public AesEncryptor(byte[] key) {
    // The key is cloned so later changes to the caller's array cannot alter this encryptor's key.
    this.key = key.clone();
  }

  public byte[] encrypt(byte[] data) {
    try {
      byte[] iv = generateIv();
      IvParameterSpec ivParam = new IvParameterSpec(iv);

      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), ivParam);

      byte[] crypt = cipher.doFinal(data);

      // The output is the IV followed by the ciphertext. For example, 20 input bytes pad to 32,
      // giving 16 + 32 = 48 bytes.
      byte[] out = new byte[iv.length + crypt.length];
      System.arraycopy(iv, 0, out, 0, iv.length);
      System.arraycopy(crypt, 0, out, iv.length, crypt.length);

      return out;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  public byte[] decrypt(byte[] data) {
    try {
      // The first 16 bytes are the IV that encrypt wrote. A wrong key or damaged data fails in
      // doFinal and surfaces as a RuntimeException.
      byte[] iv = Arrays.copyOfRange(data, 0, 16);
      byte[] crypt = Arrays.copyOfRange(data, 16, data.length);
      IvParameterSpec ivParam = new IvParameterSpec(iv);

      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), ivParam);

      return cipher.doFinal(crypt);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
}
