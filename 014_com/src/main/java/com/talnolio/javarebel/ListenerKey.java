/*
 * Map key that compares listeners by object identity after unwrapping any
 * DependencyClassEventListener to its target, so a wrapper and its target count as the same key.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.generic.DependencyClassEventListener;

class ListenerKey {

  private final Object wrapped;

  public ListenerKey(Object listener) {
    wrapped = listener;
  }

  @Override
  public int hashCode() {
    // The hash is taken from the unwrapped object, so keys that are equal also get the same hash.
    return IdentityUtils.identityHash(unwrap(wrapped));
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ListenerKey)) return false;
    return IdentityUtils.isSameObject(
        unwrap(wrapped),
        unwrap(((ListenerKey)obj).wrapped));
  }

  private static Object unwrap(Object listener) {
    if (listener instanceof DependencyClassEventListener) {
      DependencyClassEventListener depListener =
        (DependencyClassEventListener)listener;

      return depListener.getTarget();
    }
    return listener;
  }
}
