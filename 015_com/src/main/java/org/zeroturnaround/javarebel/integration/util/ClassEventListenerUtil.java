/*
 * Produces class event listeners that run with a chosen context class loader, and supplies the
 * context-loader setter the bound listener uses. bindClassLoader returns a bound listener only
 * when the loader is non-null and the context loader can be set. Otherwise it falls back to
 * WeakUtil.weakCEL, which does no loader switching. For threads whose class name matches the one
 * isOc4jThread checks, the context loader is read and written through the Thread field by
 * reflection instead of through MiscUtil.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.ClassEventListener;

public class ClassEventListenerUtil {

  public static ClassEventListener bindContextClassLoader(ClassEventListener cel) {
    return bindClassLoader(cel, getContextClassLoader());
  }

  public static ClassEventListener bindClassLoader(ClassEventListener cel, ClassLoader cl) {
    if (canSetTCL() && (cl != null)) {
      return new ClassEventListenerUtil$BoundClassEventListener(cel, cl);
    }
    return WeakUtil.weakCEL(cel);
  }

  private static ClassLoader getContextClassLoader() {
    return MiscUtil.getContextClassLoader();
  }

  /**
   * Returns the previous context loader so the caller can restore it afterwards.
   */
  static ClassLoader setContextClassLoader(ClassLoader cl) {
    if (!isOc4jThread()) {
      return MiscUtil.setContextClassLoader(cl);
    }
    else {
      ClassLoader old = reflGetContextClassLoader();
      reflSetContextClassLoader(cl);
      return old;
    }
  }

  /**
   * Resolved once when the class loads. canSetTCL treats a null field as meaning the reflective
   * path is unavailable.
   */
  private static final Field contextClassLoaderField = ReflectionUtil.getDeclaredField(Thread.class, "contextClassLoader");

  private static ClassLoader reflGetContextClassLoader() {
    try {
      return (ClassLoader) contextClassLoaderField.get(Thread.currentThread());
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static void reflSetContextClassLoader(ClassLoader cl) {
    try {
      contextClassLoaderField.set(Thread.currentThread(), cl);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static boolean canSetTCL() {
    // Other threads go through MiscUtil, so only the reflective path depends on the field.
    return !isOc4jThread() || contextClassLoaderField != null;
  }

  private static boolean isOc4jThread() {
    return "com.evermind.server.ApplicationServerThread".equals(Thread.currentThread().getClass().getName());
  }

}
