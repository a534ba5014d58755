/*
 * Base for curves given by coefficients a and b, whose subclasses turn an encoded byte array into
 * a point.
 */
package com.talnolio.javarebel;

public abstract class AbstractCurve {
  ECFieldElement curveA, curveB;

  public abstract AbstractSourcePair decodePoint(byte[] encoding);

  public ECFieldElement getCurveA() {
    return this.curveA;
  }

  public ECFieldElement getCurveB() {
    return this.curveB;
  }
}
