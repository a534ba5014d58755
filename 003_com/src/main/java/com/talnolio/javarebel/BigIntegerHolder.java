package com.talnolio.javarebel;

import java.math.BigInteger;

public class BigIntegerHolder extends BaseToken {
  
  private BigInteger value;

  public BigIntegerHolder(BigInteger value, Options options) {
    super(false, options);
    this.value = value;
  }
  
}
