/*
 * Big integer value attached to key parameters, with the private flag passed up as false. Equality
 * and hashing combine the value with the inherited state.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

public class TaggedBigInteger extends KeyHolder {
  private BigInteger value;

  public TaggedBigInteger(final BigInteger value, KeyParameters keyInfo) {
    super(false, keyInfo);
    this.value = value;
  }

  public BigInteger getValue3() {
    return value;
  }

  public int hashCode() {
    return value.hashCode() ^ super.hashCode();
  }

  /**
   * The value is compared first, and the inherited check then covers the key parameters. A null
   * value would throw here.
   */
  public boolean equals(final Object o) {
    if (!(o instanceof TaggedBigInteger)) {
      return false;
    }
    return ((TaggedBigInteger) o).getValue3().equals(value) && super.equals(o);
  }
}
