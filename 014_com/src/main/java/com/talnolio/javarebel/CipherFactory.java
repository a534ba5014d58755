/*
 * Builds KeyedCipher instances in either direction from a byte key, and makes random keys for
 * them. createRandomCipher is an encryptor over a freshly generated key.
 */
package com.talnolio.javarebel;

import java.security.SecureRandom;

public class CipherFactory {
        
  public static LogCipher createRandomCipher() {
    return createEncryptor(generateKey());
  }
        
  public static LogCipher createEncryptor(byte[] key) {
    return new KeyedCipher(key, true);
  }
        
  public static LogCipher createDecryptor(byte[] key) {
    return new KeyedCipher(key, false);
  }
        
  /**
   * Each call builds its own SecureRandom and KeyGenerator. The returned array is what
   * createDecryptor needs to reverse an encryptor made from it.
   */
  public static byte[] generateKey() {
    SecureRandom random = new SecureRandom();
    KeyGenParams keyGenParams = new KeyGenParams(random, 192);
    KeyGenerator keyGenerator = new KeyGenerator();
    keyGenerator.init(keyGenParams);
    return keyGenerator.generateKey();
  }
}
