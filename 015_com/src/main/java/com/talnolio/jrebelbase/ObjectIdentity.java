/*
 * Static helpers for reference equality, identity hash codes and Class.isInstance, bypassing
 * methods an object may override.
 */
package com.talnolio.jrebelbase;

public class ObjectIdentity {
  public static int identityHash(Object obj) {
    return System.identityHashCode(obj);
  }

  public static boolean isSameRef(Object lhs, Object rhs) {
    return lhs == rhs;
  }

  public static boolean isInstanceOf(Class<?> type, Object obj) {
    return type.isInstance(obj);
  }
}
