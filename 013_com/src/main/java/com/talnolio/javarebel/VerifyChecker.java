/*
 * Probes at class initialization whether the JVM accepts a class generated to be rejected by its
 * bytecode verifier, and records the outcome in verifyAvailable. It first obtains
 * ClassLoader.defineClass reflectively and records whether two classes share a loader. Then it
 * defines the generated class in the system loader and lists its methods: if no VerifyError arises
 * the flag is set, otherwise a '-noverify' warning is printed. The remaining public flags are read
 * once from system properties.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VerifyChecker {
  public static boolean enabled = false;
  public static boolean verifyAvailable = false;
  public static boolean sameClassLoader = false;

  /**
   * True unless rebel.forbid_bypass is set to any value; the next two flags use the same presence
   * test, with allow_bytecode_proxy true only when it is set.
   */
  public static boolean bypassAllowed = System.getProperty("rebel.forbid_bypass") == null;
  public static boolean bytecodeProxyAllowed = System.getProperty("rebel.allow_bytecode_proxy") != null;
  public static boolean optimizationAllowed = System.getProperty("rebel.forbid_optimization") == null;

  public static boolean legacyFlag = false;

  /**
   * ClassLoader.defineClass(String, byte[], int, int), made accessible so it can be invoked on the
   * system loader.
   */
  private static Method defineClassMethod;

  static Class stringClass;
  static Class byteArrayClass;
  static Class classLoaderClass;
  static Class selfClass;
  static Class classClass;
  
  static {
    try {
      defineClassMethod = (classLoaderClass == null ? 
                  (classLoaderClass = loadClass("java.lang.ClassLoader")) : 
                    classLoaderClass).
      getDeclaredMethod("defineClass", 
        new Class[] {
          stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass,
          byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass,
          int.class,
          int.class
        });
      defineClassMethod.setAccessible(true);
    } catch (NoSuchMethodException e) {
      RebelLog.errorEcho(e);
    }

    // True when the class named "com.talnolio.javarebel.ca" was loaded by the same loader as
    // java.lang.Class.
    sameClassLoader = (selfClass == null ? (selfClass = loadClass("com.talnolio.javarebel.ca")) : selfClass).getClassLoader() ==
      (classClass == null ? (classClass = loadClass("java.lang.Class")) : classClass).getClassLoader();

    try {
      Class clazz = null;
      // With no system loader, the class is looked up by name instead of being defined.
      if (ClassLoader.getSystemClassLoader() != null) {
        byte[] bytes = UnverifiableClassGenerator.generateBytes();
        try {
          // An IllegalAccessException or InvocationTargetException is logged and leaves clazz
          // null, so the flag stays false.
          clazz = (Class) defineClassMethod.invoke(ClassLoader.getSystemClassLoader(), new Object[] {"com.talnolio.javarebel.Unverifiable", bytes, new Integer(0), new Integer(bytes.length)});
        } catch (IllegalAccessException e) {
          RebelLog.errorEcho(e);
        } catch (InvocationTargetException e) {
          RebelLog.errorEcho(e);
        }
      } else {
        clazz = Class.forName("com.talnolio.javarebel.Unverifiable");
      }
      if (clazz != null) {
        // Reaching the next line means this call returned without a VerifyError.
        clazz.getDeclaredMethods();
        verifyAvailable = true;
      }
    } catch (VerifyError err) {
      // the verifier rejected the class; the flag stays false
    } catch (ClassNotFoundException e) {
      RebelLog.errorEcho(e);
    }

    if (!verifyAvailable) {
      Logger2.echo(System.getProperty("line.separator"));
      Logger2.echo("JavaRebel: '-noverify' missing, some features will be unavailable!");
      Logger2.echo(System.getProperty("line.separator"));
    }
  }

  /**
   * Class.forName wrapper that rethrows a missing class as NoClassDefFoundError.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
