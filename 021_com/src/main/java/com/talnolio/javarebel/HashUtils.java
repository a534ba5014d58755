package com.talnolio.javarebel;

public final class HashUtils {

  private HashUtils() {}

  /** Combines a previous hash with the hash of the given object; <tt>null</tt> counts as 0. */
  public static int combineHash(int prevhash, Object obj) {
    int h = obj != null ? obj.hashCode() : 0;
    // Order matters: combining a then b differs from b then a. Overflow wraps silently.
    return prevhash * 37 + h;
  }

  public static boolean equalsNullSafe(Object o1, Object o2) {
    // Two nulls count as equal.
    if (o1 == null)
      return (o2 == null);
    return o1.equals(o2);
  }

}
