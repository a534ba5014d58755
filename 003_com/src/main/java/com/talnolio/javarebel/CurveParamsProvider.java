/*
 * Builds one fixed set of curve parameters from hard-coded constants. It makes a PrimeFieldCurve
 * from m, k1, k2, k3, a, b, n and h, then has that same curve decode the point g from its hex
 * encoding. It packages the curve, g, n and h into CurveParameters with a null seed.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

class CurveParamsProvider extends CurveProviderBase {
  protected CurveParameters createCurveParameters() {
    int m = 571;
    int k1 = 2;
    int k2 = 5;
    int k3 = 10;
    BigInteger a = BigIntegerConstants.ZERO;
    BigInteger b = BigInteger.valueOf(1);
    byte[] seed = null;
    BigInteger n = BigIntegerUtil.parseHex("020000000000000000000000000000000000000000000000000000000000000000000000131850E1F19A63E4B391A8DB917F4138B630D84BE5D639381E91DEB45CFE778F637C1001");
    BigInteger h = BigInteger.valueOf(4);
    AbstractCurve curve = new PrimeFieldCurve(m, k1, k2, k3, a, b, n, h);
    // The point is decoded by the curve built on the line above, so it depends on that curve's
    // parameters.
    AbstractSourcePair g = curve.decodePoint(HexUtil.decode("04026EB7A859923FBC82189631F8103FE4AC9CA2970012D5D46024804801841CA44370958493B205E647DA304DB4CEB08CBBD1BA39494776FB988B47174DCA88C7E2945283A01C89720349DC807F4FBF374F4AEADE3BCA95314DD58CEC9F307A54FFC61EFC006D8A2C9D4979C0AC44AEA74FBEBBB9F772AEDCB620B01A7BA7AF1B320430C8591984F601CD4C143EF1C7A3"));

    return new CurveParameters(curve, g, n, h, seed);
  }
}
