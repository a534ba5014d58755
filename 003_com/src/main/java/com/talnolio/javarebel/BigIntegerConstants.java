/*
 * Holds BigInteger constants zero through four as interface fields, implicitly public static
 * final, for shared arithmetic use.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

public interface BigIntegerConstants {

    BigInteger ZERO = BigInteger.valueOf(0L);
    BigInteger ONE = BigInteger.valueOf(1L);
    BigInteger TWO = BigInteger.valueOf(2L);
    BigInteger THREE = BigInteger.valueOf(3L);
    BigInteger FOUR = BigInteger.valueOf(4L);
}
