/*
 * Builds CurveParameters for one fixed curve: a PrimeCurve over q with coefficients a = 0 and b =
 * 7, a generator decoded from hex by that curve, the hex order, cofactor 1 and a null coefficient
 * array.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

class Secp256k1Parameters extends CurveProviderBase {

  protected CurveParameters createParameters() {
    BigInteger q = BigIntegerUtil.parseHex("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F");
    BigInteger a = BigIntegerConstants.ZERO;
    BigInteger b = BigInteger.valueOf(7);
    byte[] coefficient = null;
    BigInteger order = BigIntegerUtil.parseHex("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141");
    BigInteger cofactor = BigInteger.valueOf(1);

    AbstractCurve curve = new PrimeCurve(q, a, b);

    // decodePoint belongs to the curve, so the curve must be built before the generator.
    AbstractSourcePair generator =
        curve.decodePoint(HexUtil.decode("0479BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B" +
                                                             "16F81798483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C" +
                                                             "47D08FFB10D4B8"));

    return new CurveParameters(curve, generator, order, cofactor, coefficient);
  }

}
