/*
 * Holds an RSA modulus and exponent on top of KeyParams, read back through final getters; the
 * superclass constructor always receives false here.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

public class RsaKeyParams extends KeyParams
{
  private BigInteger modulus;
  private BigInteger exponent;

  public RsaKeyParams(boolean privateKey, BigInteger modulus, BigInteger exponent) {
    super(false);
    this.modulus = modulus;
    this.exponent = exponent;
  }

  public final BigInteger getModulus() {
    return this.modulus;
  }

  public final BigInteger getExponent() {
    return this.exponent;
  }
}
