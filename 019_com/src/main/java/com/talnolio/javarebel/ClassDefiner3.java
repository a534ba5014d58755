/*
 * Keeps an ordered registry of name filters together with reflective handles to ClassLoader's
 * define and findLoadedClass methods, which are resolved once when the class initializes. The
 * lookup methods walk the filters in order and return the first one that matches. addHandler
 * inserts at the front, so newer filters win over older ones and over the proxy filter seeded at
 * startup. defineClass and loadedClassOf invoke the cached methods on the loader they are given
 * and return null instead of passing on any failure.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.LoggerFactory;

public class ClassDefiner3 {
  /**
   * Copy-on-write lets the lookups iterate a snapshot while addHandler inserts concurrently.
   */
  private static final List<NameFilter> loaders = new CopyOnWriteArrayList<NameFilter>();
  public static final Method defineClassMethod;
  public static final Method findLoadedClassMethod;

  static {
    loaders.add(new ProxyClassFilter());
    Method defineMethod = null;
    try {
      // If neither defineClass0 nor the fallback can be found, defineClassMethod stays null.
      // defineClass then returns null on every call, because the resulting exception is caught.
      defineMethod = ClassLoader.class.getDeclaredMethod("defineClass0", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
      defineMethod.setAccessible(true);
    } catch (Exception e) {
      // fall back to the instrumented define hook
      try {
        // The fallback's last parameter is Object instead of ProtectionDomain; defineClass passes
        // null there, which fits either signature.
        defineMethod = ClassLoader.class.getDeclaredMethod("_jr$jnim$defineClassImpl", String.class, byte[].class, int.class, int.class, Object.class);
        defineMethod.setAccessible(true);
      } catch (Exception ex) {
      }
    }
    defineClassMethod = defineMethod;
    Method findLoadedClass;
    try {
      findLoadedClass = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
      findLoadedClass.setAccessible(true);
    } catch (Exception e) {
      findLoadedClass = null;
    }
    findLoadedClassMethod = findLoadedClass;
  }

  public static NameFilter getHandlerForName(String name) {
    for (NameFilter loader : loaders) {
      if (loader.isExcludedName(name)) {
        return loader;
      }
    }
    return null;
  }

  public static NameFilter getHandlerForClass(Class<?> cl) {
    for (NameFilter loader : loaders) {
      if (loader.isExcludedClass(cl)) {
        return loader;
      }
    }
    return null;
  }

  public static Class<?> loadedClassOf(ClassLoader self, String className) {
    try {
      // If findLoadedClassMethod is null, the resulting exception is caught and logged here, and
      // null is returned.
      return (Class<?>) findLoadedClassMethod.invoke(self, className);
    } catch (Throwable e) {
      LoggerFactory.getInstance().error("ProxyManager: findLoadedClass failed", e);
    }
    return null;
  }

  public static Class<?> defineClass(ClassLoader classLoader, String name, byte[] envelope) {
    try {
      if (envelope == null)
        return null;

      String fixedName = name.replace('/', '.');
      // A slash-separated name becomes a dotted one, for example "a/b/C" becomes "a.b.C". The
      // whole array is defined from offset 0 with a null protection domain.
      return (Class<?>) defineClassMethod.invoke(classLoader, fixedName, envelope, Integer.valueOf(0), Integer.valueOf(envelope.length), null);
    } catch (Throwable e) {
      return null;
    }
  }

  public static void addHandler(NameFilter filter) {
    // The equals-based contains check means that registering the same filter again does not change
    // its position.
    if (!loaders.contains(filter))
      loaders.add(0, filter);
  }
}
