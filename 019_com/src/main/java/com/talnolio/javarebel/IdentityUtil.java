package com.talnolio.javarebel;

/**
 * Utilities for identifying instances of objects.
 */
public class IdentityUtil {

  /**
   * Generate identity based on the object's identity hashcode
   * 
   * @param o to generate the identity for
   * @return identity
   */
  static int identityHash(Object o) {
    // Ignores any hashCode override; distinct objects may still share a value.
    return System.identityHashCode(o);
  }

  /**
   * Determine if two objects are the same instance
   * 
   * @param o1 is the first object
   * @param o2 is the second object
   * @return if o1==o2
   */
  static boolean isSameInstance(Object o1, Object o2) {
    // Reference comparison only; equals is never consulted.
    return (o1==o2);
  }
}
