/*
 * Static helpers for identity hash, reference equality and class membership, none of which call an
 * overridden hashCode or equals.
 */
package com.talnolio.jrebelbase;

public class IdentityUtil {
  public static int identityHash(Object o) {
    return System.identityHashCode(o);
  }
  public static boolean isSameObject(Object o1, Object o2) {
    return o1 == o2;
  }
  /**
   * Returns false when o is null, because Class.isInstance does.
   */
  public static boolean isInstanceOf(Class<?> klass, Object o) {
    return klass.isInstance(o);
  }
}
