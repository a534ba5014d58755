/*
 * Builds a fixed curve over the prime modulus q with coefficients a = 0 and b = 3, cofactor 1 and
 * group order n. It decodes the base point from hex and returns everything as CurveParameters with
 * no seed.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

class PrimeCurveParamsProvider extends CurveProviderBase {
    protected CurveParameters createDomain() {
        BigInteger q = BigIntegerUtil.fromHex("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFEE37");
        BigInteger a = BigIntegerConstants.ZERO;
        BigInteger b = BigInteger.valueOf(3L);

        byte[] S = null;

      BigInteger n = BigIntegerUtil.fromHex("FFFFFFFFFFFFFFFFFFFFFFFE26F2FC170F69466A74DEFD8D");
      BigInteger h = BigInteger.valueOf(1L);

      AbstractCurve curve = new PrimeCurve(q, a, b);
        AbstractSourcePair G = curve.decodePoint(HexUtil.decode("04DB4FF10EC057E9AE26B07D0280B7F4341DA5D1B1EAE06C7D9B2F2F6D9C5628A7844163D015BE86344082AA88D95E2F9D"));

      return new CurveParameters(curve, G, n, h, S);
    }
}
