package com.talnolio.javarebel;

import java.security.SecureRandom;

public class RandomProvider implements RandomDelegate {

  private java.security.SecureRandom random;
  
  private RandomDelegate delegate;
  

  public SecureRandom getRandom() {
    return this.random;  
  }
  
  public RandomDelegate getDelegate() {
    return delegate;
  }
  
}
