package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.security.PrivilegedAction;

import sun.misc.Unsafe;

/**
 * Reads the static theUnsafe field of sun.misc.Unsafe (run by ResourceInit without the security
 * manager). A failure is rethrown unchecked.
 */
class UnsafeFetcher implements PrivilegedAction<Unsafe> {
  public Unsafe run() {
    try {
      Field f = Unsafe.class.getDeclaredField("theUnsafe");
      f.setAccessible(true);
      return (Unsafe) f.get(null);
    } catch (Exception e) {
      throw new IllegalStateException("Could not access sun.misc.Unsafe", e);
    }
  }
}
