/*
 * Looks up ClassLoader's protected defineClass and findLoadedClass once, in the static
 * initializer, and makes them accessible; the static methods then invoke them reflectively on
 * whatever loader is given. Both calls unwrap InvocationTargetException, so the callee's own
 * exception is rethrown through RebelJarUtil.rethrow; findLoadedClass also logs it first.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Reflective access to the protected defineClass and findLoadedClass methods of ClassLoader.
 */
public class ClassLoaderReflection {

  private static final Method defineClassMethod;
  private static final Method findLoadedClassMethod;

  static {
    Method defineClass = null;
    Method findLoadedClass = null;
    try {
      defineClass = ClassLoader.class.getDeclaredMethod(
        "defineClass",
        String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
      defineClass.setAccessible(true);

      findLoadedClass = ClassLoader.class.getDeclaredMethod(
        "findLoadedClass",
        String.class);
      findLoadedClass.setAccessible(true);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    } catch (SecurityException e2) {
      throw new RuntimeException(e2);
    } finally {
      // The finally block assigns both final fields on every path; if a lookup threw, that
      // exception still propagates afterwards and class initialization fails.
      defineClassMethod = defineClass;
      findLoadedClassMethod = findLoadedClass;
    }
  }

  public static Class<?> defineClass(ClassLoader cl, String className, byte[] bytecode, ProtectionDomain pd) throws Exception {
    try {
      // Always defines the whole array, offset 0 through bytecode.length, so a partial buffer
      // cannot be passed.
      return (Class<?>) defineClassMethod.invoke(
        cl,
        className, bytecode, 0, bytecode.length, pd);
    } catch (InvocationTargetException e) {
      throw RebelJarUtil.rethrow(e.getTargetException());
    } catch (Throwable t) {
      throw RebelJarUtil.rethrow(t);
    }
  }

  public static Class<?> findLoadedClass(ClassLoader cl, String className) {
    try {
      return (Class<?>) findLoadedClassMethod.invoke(cl, className);
    } catch (InvocationTargetException e) {
      LoggerFactory.getInstance().error(e.getTargetException());
      throw RebelJarUtil.rethrow(e.getTargetException());
    } catch (Throwable t) {
      LoggerFactory.getInstance().error(t);
      throw RebelJarUtil.rethrow(t);
    }
  }

}
