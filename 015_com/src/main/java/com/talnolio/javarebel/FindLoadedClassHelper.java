/*
 * Calls the protected ClassLoader.findLoadedClass on any loader through a reflective Method that
 * is made accessible once, at class initialization, and times each call.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.StopWatch;

public class FindLoadedClassHelper {

  private static final RebelLogger logger = RebelLogger.getInstance("Core");
  private static final Method findLoadedClassMethod;
  static {
    try {
      Method method = ClassLoader.class.getDeclaredMethod("findLoadedClass", new Class[] {String.class});
      method.setAccessible(true);
      findLoadedClassMethod = method;
    } catch (Exception ex) {
      // A failed lookup or access change aborts class initialization, so every later use of this
      // class fails.
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Uses {@link ClassLoader#findLoadedClass(String)} to query loaded class.
   * 
   * <p>Uses reflection, so invoking the method will be slower than
   * invoking it directly.</p>
   */
  public static Class<?> findLoadedClass(ClassLoader cl, String className) {
    StopWatch s = PerfTimer.start("findLoadedClass");
    try {
      return (Class<?>) findLoadedClassMethod.invoke(cl, new Object[] {className});
    } catch (InvocationTargetException ex) {
      // The exception thrown by findLoadedClass itself is unwrapped before it is logged and
      // rethrown.
      logger.error(ex.getTargetException());
      throw RebelUtil.rethrow(ex.getTargetException());
    } catch (Throwable t) {
      logger.error(t);
      throw RebelUtil.rethrow(t);
    } finally {
      // Stopped in finally so the timer closes on both return and throw.
      s.stop();
    }
  }
}
