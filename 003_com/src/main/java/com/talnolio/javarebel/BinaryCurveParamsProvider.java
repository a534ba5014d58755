/*
 * Builds a fixed curve domain with degree m = 163, reduction terms k1 = 3, k2 = 6, k3 = 7,
 * coefficients a = b = 1, cofactor 2 and order n, then decodes the base point and packs everything
 * into CurveParameters.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

class BinaryCurveParamsProvider extends CurveProviderBase {

  protected CurveParameters createDomain() {
    int m = 163;
    int k1 = 3;
    int k2 = 6;
    int k3 = 7;
    BigInteger a = BigInteger.valueOf(1L);
    BigInteger b = BigInteger.valueOf(1L);
    // No seed is supplied, so CurveParameters receives null for S.
    byte[] S = null;

    BigInteger n = BigIntegerUtil.fromHex("04000000000000000000020108A2E0CC0D99F8A5EF");
    BigInteger h = BigInteger.valueOf(2L);

    AbstractCurve curve = new PrimeFieldCurve(m, k1, k2, k3, a, b, n, h);
    AbstractSourcePair G = curve.decodePoint(HexUtil.decode("0402FE13C0537BBC11ACAA07D793DE4E6D5E5C94EEE80289070FB05D38FF58321F2E800536D538CCDAA3D9"));

    return new CurveParameters(curve, G, n, h, S);
  }
}
