/*
 * Looks up, once at class initialization, the prepare(Class) method of java.lang.J9VMInternals
 * when that class exists, and lets callers invoke it reflectively. Calling init forces that lookup
 * to run, and isAvailable reports whether it succeeded.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class J9Internals {
  private static final Class<?> j9Class = findJ9Class();
  private static final Method prepareMethod = findPrepareMethod(j9Class);

  // need empty init static method to trigger static initialization
  public static void init() {
  }

  private static Class<?> findJ9Class() {
    try {
      return Class.forName("java.lang.J9VMInternals");
    } catch (ClassNotFoundException ex) {
      return null;
    }
  }

  /**
   * Returns null when the class is absent or the method cannot be found or made accessible; the
   * lookup runs inside SecurityController.doWithoutSecurityManager.
   */
  private static final Method findPrepareMethod(final Class<?> clazz) {
    if (clazz == null) {
      return null;
    }
    return SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedAction<Method>) () -> {
      try {
        Method method = clazz.getDeclaredMethod("prepare", Class.class);
        method.setAccessible(true);
        return method;
      } catch (Exception ex) {
        return null;
      }
    });
  }

  public static boolean isAvailable() {
    return prepareMethod != null;
  }

  /**
   * Call only when isAvailable is true, since prepareMethod is null otherwise; exceptions thrown
   * by prepare arrive wrapped in InvocationTargetException.
   */
  public static void prepare(Class<?> clazz) throws Throwable {
    prepareMethod.invoke(null, clazz);
  }

}
