/*
 * Curve over a prime field that builds field elements modulo the prime and decodes points from the
 * leading-byte formats. A 0x00 byte gives the shared point at infinity. A 0x02 or 0x03 byte gives
 * a compressed point whose y is recovered from x, and 0x04, 0x06 or 0x07 give both coordinates in
 * the bytes. Two curves are equal when the prime and both coefficients match.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

public class PrimeCurve extends AbstractCurve {
  BigInteger prime;
  CompressibleECPoint infinity;

  public PrimeCurve(BigInteger prime, BigInteger a, BigInteger b) {
    this.prime = prime;
    curveA = newFieldElement(a);
    curveB = newFieldElement(b);
    // One point at infinity per curve, with null coordinates, is built here and returned by every
    // call to getInfinity.
    infinity = new CompressibleECPoint(this, null, null);
  }

  public BigInteger getPrime() {
    return prime;
  }

  public ECFieldElement newFieldElement(BigInteger bigInteger) {
    return new FpFieldElement(prime, bigInteger);
  }

  public AbstractSourcePair decodePoint(final byte[] enc) {
    final AbstractSourcePair p;
    switch (enc[0]) {
    case 0x00:
      p = getInfinity();
      break;
    case 0x02:
    case 0x03: {
      // The low bit of the prefix selects which of the two square roots to keep: 0x02 gives 0, and
      // 0x03 gives 1.
      final int ybit = enc[0] & 1;
      byte[] i = new byte[enc.length - 1];
      System.arraycopy(enc, 1, i, 0, i.length);
      final ECFieldElement x;
      final ECFieldElement y;
      x = new FpFieldElement(prime, new BigInteger(1, i));
      // recover y from the curve equation y^2 = x^3 + ax + b
      y = x.multiply(x.square().add(curveA)).add(curveB).sqrt();
      if (y == null) {
        throw new RuntimeException("Invalid point compression");
      }
      final boolean bit;
      bit = y.toBigInteger().testBit(0);
      // When the parity of the computed root does not match the requested bit, the other root,
      // prime minus y, is used instead. For example, with prime 7 and root 2 but bit 1, y becomes
      // 5.
      if (bit == (ybit == 1)) {
        p = new CompressibleECPoint(this, x, y, true);
      } else {
        p = new CompressibleECPoint(this, x, new FpFieldElement(prime, prime.subtract(y.toBigInteger())), true);
      }
      break;
    }
    case 0x04:
    case 0x06:
    case 0x07: {
      // The bytes after the prefix are split into two equal halves for x and y. For example, a
      // 65-byte encoding gives two 32-byte coordinates, each read as an unsigned number.
      byte[] i = new byte[(enc.length - 1) / 2];
      byte[] j = new byte[(enc.length - 1) / 2];
      System.arraycopy(enc, 1, i, 0, i.length);
      System.arraycopy(enc, 1 + i.length, j, 0, j.length);
      p = new CompressibleECPoint(this, new FpFieldElement(prime, new BigInteger(1, i)), new FpFieldElement(prime, new BigInteger(1, j)));
      break;
    }
    default: {
      throw new RuntimeException("Invalid point encoding 0x" + Integer.toString(enc[0], 16));
    }
    }
    return p;
  }

  public AbstractSourcePair getInfinity() {
    return infinity;
  }

  public boolean equals(final Object o) {
    if (o == this)
      return true;
    if (!(o instanceof PrimeCurve))
      return false;
    final PrimeCurve that = (PrimeCurve) o;
    // Matches the hashCode below, which combines the same three values.
    return prime.equals(that.prime) && curveA.equals(that.curveA) && curveB.equals(that.curveB);
  }

  public int hashCode() {
    return curveA.hashCode() ^ curveB.hashCode() ^ prime.hashCode();
  }
}
