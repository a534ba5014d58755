package com.talnolio.javarebel;

import java.security.SecureRandom;

/**
 * Key parameters paired with a source of randomness.
 */
public class RandomSource implements KeyParameters {

  private SecureRandom random;
  private KeyParameters delegate;
  
  /**
   * Returns the randomness paired with the delegate parameters.
   */
  public SecureRandom getRandom() {
    return this.random;
  }
  
  public KeyParameters getDelegate() {
    return this.delegate;
  }
}
