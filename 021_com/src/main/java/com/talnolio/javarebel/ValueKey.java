/*
 * Extends the base key's string form, hash and equality with two extra parts that are always null
 * here. toString appends @null.null, hashCode folds null into the hash twice, and equals adds an
 * instanceof check and two null-to-null comparisons.
 */
package com.talnolio.javarebel;

public final class ValueKey extends BaseKey {

  public final String toString() {
    StringBuffer buf = new StringBuffer(super.toString());
    buf.append("@");
    String obj = null;
    buf.append(obj);
    buf.append(".");
    String fld = null;
    buf.append(fld);
    return buf.toString();
  }

  public final int hashCode() {
    int h = super.hashCode();
    h = HashUtils.combineHash(h, null);
    h = HashUtils.combineHash(h, null);
    return h;
  }

  public final boolean equals(Object obj) {
    if (obj == null)
      return false;

    if (this == obj)
      return true;

    if (!super.equals(obj) || !(obj instanceof ValueKey))
      return false;

    if (!HashUtils.equalsNullSafe(null, null))
      return false;

    if (!HashUtils.equalsNullSafe(null, null))
      return false;

    return true;
  }

}
