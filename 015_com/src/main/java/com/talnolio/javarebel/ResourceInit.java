/*
 * Obtains a sun.misc.Unsafe instance once, at class initialization, by running the fetch through
 * SecurityController.doWithoutSecurityManager. The instance is exposed both as a constant and
 * through a getter.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

import sun.misc.Unsafe;

public class ResourceInit {

  public static final Unsafe UNSAFE = createUnsafe();

  private static Unsafe createUnsafe() {
    return SecurityController.doWithoutSecurityManager(new UnsafeFetcher());
  }

  public static Unsafe getUnsafe() {
    return UNSAFE;
  }
  
}
