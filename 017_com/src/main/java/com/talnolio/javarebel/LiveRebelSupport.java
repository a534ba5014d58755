/*
 * Exposes a process-wide flag, fixed when the class is initialized, that is true only when this
 * class's package declares the specification title lr-agent. A separate volatile override can be
 * set at runtime and is read on its own.
 */
package com.talnolio.javarebel;

/**
 * Checks if LiveRebel is enabled, based on the specification title of this
 * class's package.
 */
public class LiveRebelSupport {

  /**
   * The class is looked up by name and cached in selfClass; putting the literal first in equals
   * keeps a null title from throwing.
   */
  private static final boolean enabled = "lr-agent".equals((LiveRebelSupport.selfClass == null ? (LiveRebelSupport.selfClass = loadClass("com.talnolio.javarebel.LiveRebelSupport")) : LiveRebelSupport.selfClass).getPackage().getSpecificationTitle());
  /**
   * Volatile so that a change made on one thread is seen by others; it never affects enabled or
   * requireEnabled.
   */
  private static volatile boolean forceEnabled = false;

  public static boolean isEnabled() {
    return enabled;
  }

  public static void requireEnabled() {
    if (!enabled) {
      throw new IllegalStateException("Live Rebel is not enabled");
    }
  }

  public static boolean isForceEnabled() {
    return forceEnabled;
  }

  public static void setForceEnabled(boolean value) {
    forceEnabled = value;
  }

  static Class selfClass;

  static Class loadClass(String name) {
    try {
      try {
        return Class.forName(name);
      } catch (ClassNotFoundException e) {
        // A missing class becomes NoClassDefFoundError, which is rethrown without a throws clause.
        throw new NoClassDefFoundError().initCause(e);
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * The generic cast lets any Throwable escape as if it were unchecked; the return type exists
   * only so that callers can write throw.
   */
  private static <T extends java.lang.Throwable>RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

}
