package com.talnolio.javarebel;

/**
 * Contains useful util methods to support hashing and write
 * effective Object.equals(Object o) methods.
 */
public final class HashUtil {

  private HashUtil() {}
  
  /**
   * Combines input hash and hashCode of the object
   * with typically used 37 multiplier.
   * 
   * <p>Uses 0 as hashCode of NULL object.</p>
   * 
   * @param hash input hash value.
   * @param o object to get hashCode value.
   * @return combined hash value.
   */
  public static int combineHash(int hash, Object o) {
    // A null object counts as 0. For example, combineHash(1, "a") is 37 + 97 = 134. Overflow wraps
    // silently.
    int valHash = o != null ? o.hashCode() : 0;
    return hash * 37 + valHash;
  }
  
  /**
   * Returns true if two object equals or both of them are <b>null</b>.
   * 
   * @param o1 object 1.
   * @param o2 object 2.
   * @return true if objects equals or both are <b>null</b>.
   */
  public static boolean equalsNullSafe(Object o1, Object o2) {
    // Only o1 is checked for null. When o1 is not null, its equals decides, so an asymmetric
    // equals is carried over.
    if (o1 == null) {
      return o2 == null ? true : false;
    }
    return o1.equals(o2);
  }

}
