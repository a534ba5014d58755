/*
 * Base class for the static handle holders. It resolves static or virtual handles through a lookup
 * that LookupFactory creates for the target class, and turns NoSuchMethodException and
 * IllegalAccessException into IllegalStateException. Lookup failures therefore surface during the
 * holder's static initialization.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

class MethodHandleSupport {
  static MethodHandle findStaticHandle(Class<?> clazz, String name, MethodType type) {
    try {
      return lookupOf(clazz).findStatic(clazz, name, type);
    }
    catch(NoSuchMethodException | IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
  static MethodHandle findVirtualHandle(Class<?> clazz, String name, MethodType type) {
    try {
      return lookupOf(clazz).findVirtual(clazz, name, type);
    }
    catch(NoSuchMethodException | IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
  static MethodHandles.Lookup lookupOf(Class<?> clazz) {
    return com.talnolio.jrebelbase.methodhandle.LookupFactory.forClass(clazz);
  }
}
