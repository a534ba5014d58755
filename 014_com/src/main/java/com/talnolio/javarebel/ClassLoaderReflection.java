/*
 * Calls ClassLoader's non-public defineClass and findLoadedClass on any loader through reflection.
 * The Method handles are looked up and made accessible once, in the static initializer. Both call
 * sites unwrap InvocationTargetException, so the loader's own exception is what gets passed to
 * RebelUtils.rethrow.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import org.zeroturnaround.javarebel.LoggerFactory;

public class ClassLoaderReflection {
  
  static final private Method defineClassMethod;
  static final private Method findLoadedClassMethod;
  
  static {
    Method tmp1 = null;
    Method tmp2 = null;
    try {
      tmp1 = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
      tmp1.setAccessible(true);
      
      tmp2 = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
      tmp2.setAccessible(true);

    } catch (NoSuchMethodException e) {
      // A missing method or denied access makes class initialization fail, so no later call can
      // run with a null Method.
      throw new RuntimeException(e);
    } catch (SecurityException e) {
      throw new RuntimeException(e);
    } finally {
      // Assigning in finally gives both final fields a value on every path out of the block.
      defineClassMethod = tmp1;
      findLoadedClassMethod = tmp2;
    }
  }

  public static Class<?> defineClass(ClassLoader classLoader, String className, byte[] bytes, ProtectionDomain pd) throws Exception {
    
    try {
      // The whole byte array is defined, from offset 0 to bytes.length.
      return (Class) defineClassMethod.invoke(classLoader, className, bytes, 0, bytes.length, pd);
    } catch(InvocationTargetException e) {
      throw RebelUtils.rethrow(e.getTargetException());
    } catch (Throwable e) {
      throw RebelUtils.rethrow(e);
    }

  }

  public static Class<?> findLoadedClass(ClassLoader classLoader, String classname) {
    try {
      return (Class<?>) findLoadedClassMethod.invoke(classLoader, classname);
    } catch (InvocationTargetException e) {
      // Unlike defineClass, a lookup failure is logged before it is rethrown.
      LoggerFactory.getInstance().error(e.getTargetException());
      throw RebelUtils.rethrow(e.getTargetException());
    } catch (Throwable e) {
      LoggerFactory.getInstance().error(e);
      throw RebelUtils.rethrow(e);
    }
  }

}
