/*
 * Static helpers exposing identity hash codes, reference equality and Class.isInstance tests as
 * plain calls.
 */
package com.talnolio.javarebel;

public class ObjectUtil {

  public static int identityHash(Object object) {
    return System.identityHashCode(object);
  }

  public static boolean isSameReference(Object object1, Object object2) {
    return object1 == object2;
  }

  public static boolean isInstanceOf(Class cls, Object object) {
    return cls.isInstance(object);
  }

}
