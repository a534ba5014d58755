/*
 * Produces KeyedByteTransformer instances from key bytes. generateRandomBytes initialises a
 * SymmetricKeyGenerator with a new SecureRandom and the value 192, and fromBytes passes true as
 * the second constructor argument.
 */
package com.talnolio.javarebel;

import java.security.SecureRandom;

public class RandomKeyFactory {

  public static ByteTransformer generateKey() {    
    return fromBytes(generateRandomBytes());
  }
    
  public static ByteTransformer fromBytes(byte[] bytes) {
    return new KeyedByteTransformer(bytes, true);
  }
  
  public static byte[] generateRandomBytes() {
    SecureRandom random = new SecureRandom();
    KeyGenerationSettings param = new KeyGenerationSettings(random, 192);

    SymmetricKeyGenerator generator = new SymmetricKeyGenerator();
    generator.init(param);
    
    return generator.generateKey();
  }
 
}
