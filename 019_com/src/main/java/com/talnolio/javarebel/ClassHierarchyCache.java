package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;

/**
 * Answers interface and final questions by class name in slash form (for example
 * "java/util/List"). Each loader has its own LoaderClassInfo; boot-loader "java/" names are also
 * kept in two global sets.
 */
public class ClassHierarchyCache {

  /**
   * Expose if the m class is an interface.
   * 
   * @param l The m class loader.
   * @param m The m name.
   * @return {@code true} if the m class is an interface, {@code false} otherwise.
   */
  public static boolean isInterfaceClass(ClassLoader l, String m) {
    // Boot-loader "java/" interfaces are found here before any per-loader lookup, so they report
    // true whichever loader is passed.
    if (nullLoaderKey.contains(m)) {
      return true;
    }

    return cacheFor(l).isInterface(m);
  }

  /**
   * Expose if the m class is marked final.
   * 
   * @param l The m class loader.
   * @param m The m name.
   * @return {@code true} if the m class is final, {@code false if unknown, not registered, or not final}
   */
  public static boolean isFinalClass(ClassLoader l, String m) {
    if (bootFinalClasses.contains(m)) {
      return true;
    }

    return cacheFor(l).isFinal(m);
  }

  public static boolean isIgnoredClass(ClassLoader l, String m) {
    // Besides final classes, boot-loader classes under "com/sun/" and "sun/" are ignored; the same
    // names under any other loader are not.
    return isFinalClass(l, m) || (l == null && (m.startsWith("com/sun/") || m.startsWith("sun/")));
  }

  private static LoaderClassInfo cacheFor(ClassLoader l) {
    // The lock is held across get and put, so concurrent callers for one loader share a single
    // LoaderClassInfo.
    synchronized(loaderCaches) {
      // The boot loader is null, so it is keyed by the private sentinel object instead.
      Object key = l == null ? nullLoaderKey2 : (Object)l;
      LoaderClassInfo cache = loaderCaches.get(key);
      if (cache == null) {
        loaderCaches.put(key, cache = new LoaderClassInfo(l));
      }
      return cache;
    }
  }

  public static void registerClasses(Class<?>[] classes) {
    for(Class c : classes) {
      if(c.isInterface()) {
        // Class names are turned from dotted to slash form, so "java.util.List" is registered as
        // "java/util/List".
        registerInterface(c.getClassLoader(), c.getName().replace('.', '/'));
      } else if(Modifier.isFinal(c.getModifiers())) {
        registerFinalClass(c.getClassLoader(), c.getName().replace('.', '/'));
      }
    }
  }

  public static void registerFinalClass(ClassLoader l, String m) {
    // Only boot-loader "java/" names go into the global set; every name is still marked in its
    // loader's cache.
    if(l == null && m.startsWith("java/")) {
      bootFinalClasses.add(m);
    }
    ClassHierarchyCache.cacheFor(l).markFinal(m);
  }

  public static void registerInterface(ClassLoader l, String m) {
    if(l == null && m.startsWith("java/")) {
      nullLoaderKey.add(m);
    }
    ClassHierarchyCache.cacheFor(l).markInterface(m);
  }

  public static void registerInterfaces(ClassLoader l, String[] interfaces) {
    for(String i : interfaces) {
      registerInterface(l, i);
    }
  }

  private final static Object nullLoaderKey2;
  private final static Map<Object, LoaderClassInfo> loaderCaches;

  static {
    nullLoaderKey = java.util.Collections.synchronizedSet(new HashSetBase());
    bootFinalClasses = java.util.Collections.synchronizedSet(new HashSetBase());
    nullLoaderKey2 = new Object();
    loaderCaches = new DefaultHashMap();
  }

  private final static Set<String> nullLoaderKey;
  private final static Set<String> bootFinalClasses;
}
