package com.talnolio.javarebel;

import java.math.BigInteger;

/**
 * Holds the domain parameters of an elliptic curve: curve, base point, order, cofactor and an
 * optional seed.
 */
public class DomainKeyParams implements BigIntegerConstants {

  AbstractCurve    curve;
  byte[]           seed;
  AbstractSourcePair   basePoint;
  BigInteger       order;
  BigInteger       cofactor;

  /**
   * Arrays and objects are stored as passed, without checks, so null is accepted for any of them.
   */
  public DomainKeyParams(AbstractCurve curve, AbstractSourcePair basePoint, BigInteger order, BigInteger cofactor, byte[] seed){
    this.curve = curve;
    this.basePoint = basePoint;
    this.order = order;
    this.cofactor = cofactor;
    this.seed = seed;
  }

  public AbstractCurve getCurve()
  {
    return curve;
  }
}
