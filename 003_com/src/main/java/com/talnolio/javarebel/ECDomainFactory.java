package com.talnolio.javarebel;

import java.math.BigInteger;

class ECDomainFactory extends CurveProviderBase {
  
  /**
   * Builds fixed parameters from these constants: cofactor 4, a equal to zero, b equal to one, and
   * no seed.
   */
  protected CurveParameters createCurveParams() {
    int m = 239;
    int k = 158;
    BigInteger a = BigIntegerConstants.ZERO;
    BigInteger b = BigInteger.valueOf(1);
    byte[] seed = null;
    BigInteger order = BigIntegerUtil.parseHex("2000000000000000000000000000005A79FEC67CB6E91F1C1DA800E478A5");
    BigInteger cofactor = BigInteger.valueOf(4);
    AbstractCurve curve = new PrimeFieldCurve(m, k, a, b, order, cofactor);
    
    // The base point comes from the encoded bytes through the curve, so it has to match m, k, a
    // and b.
    AbstractSourcePair basePoint = curve.decodePoint(HexUtil.decode("0429A0B6A887A983E9730988A68727A8B2D126C44CC2CC7B2A6555193035DC76310804F12E549BDB011C103089E73510ACB275FC312A5DC6B76553F0CA"));
    
    return new CurveParameters(curve, basePoint, order, cofactor, seed);
  }
}
