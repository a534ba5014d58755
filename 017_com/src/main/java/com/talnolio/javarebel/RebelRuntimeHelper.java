/*
 * Maps a class or class loader to its ClassLoaderState and RebelClassInfo by asking
 * RebelClassLoaderRegistry for the loader's RebelClassLoader3 and taking its runtime. Lookups
 * return null or false when the loader has no such runtime. Class names are converted from dotted
 * to slash form before lookup. isClassReloadable and addCheckListener use the runtime without a
 * null check, so they need a class whose loader has one.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Iterator;

import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

public abstract class RebelRuntimeHelper {

  /**
   * @return The information on the given class or <i>null</i>
   *         if its class loader has no Rebel runtime.
   */
  public static RebelClassInfo getClassInfo(Class clazz) {
    ClassLoaderState runtime = getRuntime(clazz);
    if (runtime == null) {
      return null;
    }
    // The runtime keys class info by slash-separated names, so "a.b.C" is looked up as "a/b/C".
    return runtime.getClassInfo(clazz.getName().replace('.', '/'));
  }

  public static RebelClassInfo getClassInfo(ClassLoader loader, String className) {
    ClassLoaderState runtime = getRuntime(loader);
    if (runtime == null) {
      return null;
    }
    return runtime.getClassInfo(className.replace('.', '/'));
  }

  public static boolean hasClassInfo(ClassLoader loader, String className) {
    return getClassInfo(loader, className) != null;
  }

  public static boolean isRebelClass(Class clazz) {
    return getClassInfo(clazz) != null;
  }

  /**
   * Returns true at the first class that has info. An empty collection gives false. Every element
   * must be a Class, or the cast fails.
   */
  public static boolean containsRebelClass(Collection classes) {
    for (Iterator it = classes.iterator(); it.hasNext();) {
      Class clazz = (Class) it.next();
      if (isRebelClass(clazz)) {
        return true;
      }
    }
    return false;
  }

  public static ClassLoaderState getRuntime(ClassLoader loader) {
    RebelClassLoader3 cl = RebelClassLoaderRegistry.getRebelClassLoader(loader);
    if (cl == null) {
      return null;
    }
    return cl.getRebelRuntime();
  }

  public static ClassLoaderState getRuntime(Class clazz) {
    RebelClassLoader3 cl = RebelClassLoaderRegistry.getRebelClassLoader(clazz.getClassLoader());
    if (cl == null) {
      return null;
    }
    return cl.getRebelRuntime();
  }
  
  /**
   * @return ClassLoaderState if class found from rebel-class loader and reloading is enabled. Otherwise null.
   */
  public static ClassLoaderState getReloadableRuntime(Class clazz) {
    ClassLoaderState clState = getRuntime(clazz);
    // A runtime is returned only if it also reports this class as reloadable. Otherwise the result
    // is null, just as for a loader with no runtime.
    if (clState != null && clState.isReloadable(clazz)) {
      return clState;
    }
    return null;
  }

  /**
   * Lets the reloader check the given class and reload it if needed.
   */
  public static void checkAndReload(Class clazz) {
    ReloaderFactory.getInstance().checkAndReload(clazz);
  }

  public static boolean isClassReloadable(Class clazz) {
    // Requires the class's loader to have a runtime, since getRuntime returns null otherwise.
    return getRuntime(clazz).isClassReloadable(clazz);
  }

  public static boolean isClassModified(Class clazz) {
    ClassLoaderState clState = getReloadableRuntime(clazz);
    if (clState == null) {
      return false;
    } else {
      // The result is whatever reloadIfModifiedClass reports. Classes without a reloadable runtime
      // always give false.
      return clState.reloadIfModifiedClass(clazz);
    }
  }
  
  public static void addCheckListener(Class classHavingSomeAnnotation, ReloadCheckListener listener) {
    // As with isClassReloadable, the class's loader must have a runtime.
    getRuntime(classHavingSomeAnnotation).addCheckListener(classHavingSomeAnnotation, listener);
  }
}
