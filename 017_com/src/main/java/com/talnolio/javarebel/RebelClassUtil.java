/*
 * Static helpers that map a Class or class loader to its ClassCatalog through RebelClassLoaders
 * and then query or reload through that catalog. The lookup yields null when the loader has no
 * RebelClassLoader3; getRebelClass, isManaged, reloadClass and hasChanged turn that into null or
 * false.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Iterator;

import org.zeroturnaround.javarebel.ReloadCheckListener;

public abstract class RebelClassUtil {

  public static ClassFileEntry getRebelClass(Class c) {
    ClassCatalog r = getRuntimeFor(c);
    if (r == null) {
      return null;
    }
    ClassFileEntry ci = r.getClassInfo(c);
    return ci;
  }

  public static ClassFileEntry getRebelClass(ClassLoader cl, String className) {
    ClassCatalog r = getRuntime(cl);
    if (r == null) {
      return null;
    }
    ClassFileEntry ci = r.getClassInfo(className);
    return ci;
  }

  public static boolean hasRebelClass(ClassLoader cl, String className) {
    return getRebelClass(cl, className) != null;
  }

  /**
   * Checks whether specified class is currently managed by JRebel or not.
   *
   * @param c Class to be checked.
   */
  public static boolean isManaged(Class c) {
    ClassCatalog r = RebelClassUtil.getRuntimeFor(c);
    if (r != null) {
      // A class counts as managed only when the catalog has a class manager registered under its
      // name.
      return r.getClassManager(c.getName()) != null;
    }
    return false;
  }

  public static boolean anyManaged(Collection col) {
    for (Iterator itr = col.iterator(); itr.hasNext();) {
      // Every element must be a Class. The loop stops at the first managed one, and an empty
      // collection yields false.
      Class cls = (Class) itr.next();
      if (isManaged(cls)) {
        return true;
      }
    }
    return false;
  }

  public static ClassCatalog getRuntime(ClassLoader cl) {
    RebelClassLoader3 rcl = RebelClassLoaders.getRebelClassLoader(cl);
    if (rcl == null) {
      return null;
    }
    return rcl.getRebelRuntime();
  }

  public static ClassCatalog getRuntimeFor(Class c) {
    RebelClassLoader3 rcl =
      RebelClassLoaders.getRebelClassLoader(c.getClassLoader());
    if (rcl == null) {
      return null;
    }
    return rcl.getRebelRuntime();
  }

  public static ClassCatalog getActiveRuntime(Class c) {
    ClassCatalog r = getRuntimeFor(c);
    // Returns the catalog only when it has instrumented this class; otherwise returns null.
    return r != null && r.isInstrumented(c) ? r : null;
  }

  /**
   * Reloads the given class if it is managed by JRebel.
   *
   * @param cl the class
   */
  public static boolean reloadClass(Class cl) {
    if (cl == null) {
      return false;
    }
    ClassCatalog r = RebelClassUtil.getRuntimeFor(cl);
    // A catalog with no manager for this class name is treated as no catalog, so unmanaged classes
    // report false without a reload check.
    if (r != null && r.getClassManager(cl.getName()) == null) {
      r = null;
    }
    if (r == null) {
      return false;
    }
    return finalizeReload(r, cl);
  }

  public static boolean finalizeReload(ClassCatalog r, Class c) {
    boolean result = r.reloadIfModified(c);
    // Pending reload listeners fire after every check, whether or not the class was reloaded.
    SDKReloaderImpl.firePendingReloadListeners();
    return result;
  }

  public static boolean checkReload(Class cls) {
    // This method, hasRebelResource and addReloadListener use the runtime with no null check, so
    // they expect the class or loader to have one.
    return getRuntimeFor(cls).reloadIfModified(cls);
  }

  public static boolean hasRebelResource(ClassLoader cl, String name) {
    return getRuntime(cl).reloadIfModified(name);
  }

  public static boolean hasChanged(Class cls) {
    ClassCatalog r = getActiveRuntime(cls);
    return r != null ? r.reloadIfModified(cls) : false;
  }

  /**
   * Adds reloading listener.
   * @param c Class to add listener.
   * @param rcl The listener
   */
  public static void addReloadListener(Class c, ReloadCheckListener rcl) {
    getRuntimeFor(c).setReloadCheckListener(c, rcl);
  }
}
