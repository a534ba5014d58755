/*
 * Looks up the protected ClassLoader.findLoadedClass(String) and makes it accessible. As a
 * PrivilegedAction, run returns that Method, or null after logging an error. The ClassLoader and
 * String classes are cached lazily in static fields.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.security.PrivilegedAction;

final class FindLoadedClassAction implements PrivilegedAction {
  public Method lookupFindLoadedClass() {
    try {
      final Class clsc = classLoaderClass == null ? classLoaderClass=new ClassLoader[0].getClass().getComponentType() : classLoaderClass;
      Method m = clsc.getDeclaredMethod("findLoadedClass", new Class[] {stringClass == null ? stringClass=new String[0].getClass().getComponentType() : stringClass});
      m.setAccessible(true);
      return m;
    } catch (Exception e) {
      ClassScanner.getLog().error("findLoadedClass not found "+e);
      return null;
    }
  }

  static Class classLoaderClass;
  static Class stringClass;

  public Object run() {
    return lookupFindLoadedClass();
  }
}
