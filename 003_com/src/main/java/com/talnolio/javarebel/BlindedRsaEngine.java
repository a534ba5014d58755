/*
 * Wraps an RSA core so that private-key operations run on a blinded input. The input is multiplied
 * by r^e mod n before the core processes it, and the result is multiplied by r^-1 mod n
 * afterwards, which leaves the output equal to the unblinded operation. Public keys, and private
 * keys without a public exponent, go straight through the core. configure must run before
 * transform, because it sets both the key and the random source that chooseBlinding draws from.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Implements RSA algorithm with random blinding to be secure against timing
 */
public class BlindedRsaEngine implements BufferTransform {

  private static BigInteger zero = BigInteger.valueOf(0);

  private RsaCore engine = new RsaCore();
  private RsaKey key;
  private SecureRandom random;

  public void configure(boolean doEncrypt, RandomDelegate params) {
    engine.init(doEncrypt, params);
    // A RandomProvider carries both the key and the random source. Any other parameter is cast
    // straight to the key and paired with a new SecureRandom.
    if (params instanceof RandomProvider) {
      RandomProvider randomProvider = (RandomProvider) params;
      key = (RsaKey) randomProvider.getDelegate();
      random = randomProvider.getRandom();
    } else {
      key = (RsaKey) params;
      random = new SecureRandom();
    }
  }

  public int getFlagsA() {
    return engine.getFlagsA();
  }

  public int getFlagsB() {
    return engine.getFlagsB();
  }

  public byte[] transform(byte[] data, int off, int len) {
    if (key == null) {
      throw new IllegalStateException("RSA engine not initialised");
    }

    if (key instanceof RsaPrivateKey) {
      RsaPrivateKey priv = (RsaPrivateKey) key;
      // blinding is only possible when the public exponent is known
      if (!(priv.getPublicExponent() == null)) {
        BigInteger input = engine.toInteger(data, off, len);

        BigInteger m = priv.getModulus();
        BigInteger r = chooseBlinding(m);

        // With input x, the core computes (x*r^e)^d = x^d*r mod n, because r^(ed) = r mod n.
        // Multiplying by r^-1 below therefore strips r off again.
        BigInteger nonceFactor = r.modPow(priv.getPublicExponent(), m);
        input = input.multiply(nonceFactor).mod(m);
        BigInteger processed = engine.process(input);

        // BigInteger.modInverse throws ArithmeticException when r has no inverse mod m.
        BigInteger inverse = r.modInverse(m);
        processed = processed.multiply(inverse).mod(m);
        return this.engine.toBytes(processed);
      } else {
        return engine.toBytes(engine.process(engine.toInteger(data, off, len)));
      }
    } else {
      return engine.toBytes(engine.process(engine.toInteger(data, off, len)));
    }
  }

  private BigInteger chooseBlinding(BigInteger m) {
    // Picks a bit length between half and nearly all of bitLength-1. For a 2048-bit modulus,
    // standardLength is 2047, d is 1023 and the step is (2047-1023)/255 = 4, so lengths run from
    // 1023 to 1023+255*4 = 2043 bits. Zero is redrawn because it has no inverse.
    int standardLength = (m.bitLength() - 1);
    int d = standardLength / 2;
    int result = d + ((random.nextInt() & 0xFF) * ((standardLength - d) / 255));
    BigInteger r = new BigInteger(result, random);
    while (r.equals(zero)) {
      r = new BigInteger(result, random);
    }
    return r;
  }
}
