/*
 * Wraps a Javassist method so that each call is timed by a StopWatch. surroundWithStopWatch adds a
 * uniquely named field to the class, assigns it from the logger factory on entry and stops it on
 * exit. The factory class is resolved when this class initializes.
 */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;

public class StopWatchUtil {
  /**
   * Still null when the LOG initializer runs, so that initializer always loads the factory class
   * by name and stores it here.
   */
  static Class cachedLoggerFactoryClass;

  // Source expression for the logger factory instance, used in injected code
  private static final String LOG = null != cachedLoggerFactoryClass ? cachedLoggerFactoryClass.getName() + ".getInstance()" : (cachedLoggerFactoryClass = loadClass("org.zeroturnaround.javarebel.LoggerFactory")).getName() + ".getInstance()";

  public static void surroundWithStopWatch(ClassPool pool, CtClass klazz, CtMethod method, String name) throws Exception {
    String watchName = generateName();
    // Names fall in the range 0 to 9999, so a new one is drawn until the class declares no field
    // by that name; the injected source refers to the field by this name.
    while (checkIfFieldExists(klazz, watchName)) {
      watchName = generateName();
    }

    CtField watchField = new CtField(pool.get("org.zeroturnaround.javarebel.StopWatch"), watchName, klazz);
    klazz.addField(watchField, "null");

    method.insertBefore(watchName + " = " + LOG + ".createStopWatch(\"" + name + "\");");
    // Passing true makes this run like a finally block, so the watch also stops when the method
    // throws; the null check guards a watch that was never assigned.
    method.insertAfter("if (" + watchName + " != null) {" + watchName + ".stop();" + "}", true);
  }

  private static String generateName() {
    // For example, a random value of 0.42 gives 4200.0, truncated to the name __jrStopWatch4200.
    return "__jrStopWatch" + String.valueOf((int)(10000.0D * Math.random()));
  }

  private static boolean checkIfFieldExists(CtClass klazz, String fieldName) {
    try {
      klazz.getDeclaredField(fieldName);
      return true;
    } catch (NotFoundException nfe) {
    }
    return false;
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // Rethrown as an Error so that the static LOG initializer needs no checked handling; the
      // original exception is kept as the cause.
      throw ((NoClassDefFoundError)new NoClassDefFoundError().initCause(e));
    }
  }
}
