package com.talnolio.javarebel;

/**
 * Identity helpers: reference equality, instance checks and identity hash.
 */
public class IdentityUtils {

  public static boolean isSameObject(Object o1, Object o2){
    // Compares references only; equals overrides are ignored.
    return o1 == o2;
  }

  public static boolean isInstanceOf(final Class cls, final Object obj) {
    // False when obj is null.
    return cls.isInstance(obj);
  }

  public static int identityHash(Object o){
      // Ignores any hashCode override; null yields 0.
      return System.identityHashCode(o);
  }
}
