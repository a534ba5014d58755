/*
 * Defines classes in a URLClassLoader from outside it. The static block looks up ClassLoader's
 * protected defineClass, getPackage and definePackage once and makes them accessible, and
 * defineRebelClass invokes them on the held loader. Each instance also builds one M runtime around
 * that loader, which getRebelRuntime returns.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;

/**
 * Class definer for a {@link URLClassLoader} that calls its protected
 * defineClass, getPackage and definePackage methods by reflection.
 * 
 * @see ClassLoaderSupport
 * @see bt
 */
final class ReflectiveClassDefiner implements bt {

  private static Method defineClassMethod;
  private static Method definePackageMethod;
  private static Method getPackageMethod;
  
  private M runtime;
  private URLClassLoader loader;

  static {
    try {
      defineClassMethod = ClassLoader.class.getDeclaredMethod("defineClass",
        new Class[] {String.class, byte[].class, int.class, int.class});
      defineClassMethod.setAccessible(true);
      getPackageMethod = ClassLoader.class.getDeclaredMethod("getPackage",
        new Class[] {String.class});
      getPackageMethod.setAccessible(true);
      definePackageMethod = ClassLoader.class.getDeclaredMethod("definePackage",
          new Class[] {String.class, String.class, String.class, String.class,
        String.class, String.class, String.class, java.net.URL.class });
      definePackageMethod.setAccessible(true);
    } catch (NoSuchMethodException ex) {
      // A missing method makes class initialization fail, so no instance can exist without all
      // three handles.
      throw new RuntimeException(ex);
    }
  }

  public ReflectiveClassDefiner(URLClassLoader loader) {
    this.loader = loader;
    runtime = new M(loader, new ClassLoaderSupport(loader));
  }

  public final Class defineRebelClass(String name, byte[] clazz) {
    try {
      // Names without a dot, such as "Bar", skip package setup; "com.foo.Bar" defines package
      // "com.foo" unless getPackage already finds it.
      if (name.lastIndexOf('.') != -1) {
        String packageName = name.substring(0, name.lastIndexOf('.'));
        if (getPackageMethod.invoke(loader, new Object[] {packageName}) == null) {
          definePackageMethod.invoke(loader, new Object[] {packageName,
            null, null, null, null, null, null, null});
        }
      }
      // The offset and length are boxed for Method.invoke, and the range 0 to clazz.length covers
      // the whole array.
      return (Class) defineClassMethod.invoke(loader, new Object[] {
        name, clazz, new Integer(0), new Integer(clazz.length)});
    } catch (InvocationTargetException ex) {
      // The loader's own exception is unwrapped from InvocationTargetException, so it is what gets
      // logged and converted.
      RebelLogger.logStackTrace(ex.getTargetException());
      throw AgentPaths.toRuntimeException(ex.getTargetException());
    } catch (Throwable ex) {
      RebelLogger.logStackTrace(ex);
      throw AgentPaths.toRuntimeException(ex);
    }
  }

  public final M getRebelRuntime() {
    return runtime;
  }

}
