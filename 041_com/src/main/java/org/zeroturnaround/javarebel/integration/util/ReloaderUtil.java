/*
 * Wraps the Reloader obtained once from ReloaderFactory with helpers taking single classes, arrays
 * or collections: trigger check-and-reload, ask whether any class is being reloaded, and narrow
 * class sets to reloadable ones. Hierarchy sets come from ClassReflectionUtil and are filtered in
 * place by retainReloadableClasses, so the returned set is the one that call produced. A
 * reflective handle on ClassLoader.findLoadedClass, resolved at class initialization, lets
 * isLoadedClass test whether a loader already holds a class.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloaderUtil {
  
  private static final Reloader reloader = 
    ReloaderFactory.getInstance();

  public static void checkAndReload(Collection<Class<?>> classes) {
    if (classes == null) return;
        
    // Iterating a snapshot array means changes made to the collection while classes reload do not
    // disturb this loop.
    Class<?>[] classArray = classes.toArray(new Class[0]);
    for (Class <?>clazz : classArray) {
      reloader.checkAndReload(clazz);
    }
  }

  public static void checkAndReloadHierarchy(Class<?> clazz) {
    Set<Class<?>> classes = ClassReflectionUtil.getClassHierarchy(clazz);
    checkAndReload(classes);
  }

  public static boolean isReloadingAnyClass(Collection<Class<?>> classes) {
    return isReloadingAnyClass(classes, null);
  }

  public static boolean isReloadingAnyClass(Collection<Class<?>> classes, Class<?> exclude) { // Returns true if any of the given classes, other than exclude, is reloading
    if (classes == null) return false;
    
    Class<?>[] classArray = classes.toArray(new Class[0]);
    for (Class<?> clazz : classArray) {
      if (exclude != null && exclude.equals(clazz)) continue; // Skip the excluded class
      if (reloader.isReloadingClass(clazz)) {
        return true;
      }
    }
    return false;
  }

  public static boolean containsReloadableClass(Collection<Class<?>> classes) {
    if (classes == null) return false;
    
    for (Iterator<Class<?>> i = classes.iterator(); i.hasNext(); ) {
      Class<?> clazz = (Class<?>) i.next();
      if (isRelodableClass(clazz)) {
        return true;
      }
    }
    return false;
  }

  public static Collection<Class<?>> getReloadableClasses(Collection<Class<?>> classes) {
    // Null input yields null rather than an empty list; otherwise a new list in iteration order is
    // returned.
    if (classes == null) return null;
    
    Collection<Class<?>> result = new ArrayList<Class<?>>();
    for (Iterator<Class<?>> i = classes.iterator(); i.hasNext(); ) {
      Class<?> clazz = (Class<?>) i.next();
      if (isRelodableClass(clazz)) {
        result.add(clazz);
      }
    }
    return result;
  }

  /**
   * Removes non-reloadable classes through the iterator and returns the same set, so the set must
   * support Iterator.remove and the caller's set is changed.
   */
  private static Set<Class<?>> retainReloadableClasses(Set<Class<?>> classes) {
    for (Iterator<Class<?>> i = classes.iterator(); i.hasNext(); ) {
      Class<?> clazz = (Class<?>) i.next();
      if (!isRelodableClass(clazz)) {
        i.remove();
      }
    }
    return classes;
  }
  
  private static boolean isRelodableClass(Class<?> clazz) {
    if (clazz == null) return false;
    
    String cn = clazz.getName();
    // Names under java., javax. and net.sf.cglib. are rejected before the reloader is asked;
    // java.util.ArrayList returns false without a call.
    if (cn.startsWith("java.") || cn.startsWith("javax.") || cn.startsWith("net.sf.cglib.")) return false;
    return reloader.isReloadableClass(clazz);
  }

  public static boolean isReloadableClassHierarchy(Class<?> clazz) {
    return containsReloadableClass(ClassReflectionUtil.getClassHierarchy(clazz));
  }

  // Returns true if the hierarchy of any of the given classes contains a reloadable class.
  public static boolean existsReloadableClassHierarchy(Class<?>[] classes) {
    for (int i = 0; i < classes.length; i++) {
      if (isReloadableClassHierarchy(classes[i])) return true;
    }
    return false;
  }

  public static Set<Class<?>> getReloadableClassHierarchy(Class<?> clazz) {
    return retainReloadableClasses(ClassReflectionUtil.getClassHierarchy(clazz));
  }

  public static Set<Class<?>> getReloadableClassHierarchies(Class<?>[] classes) {
    return retainReloadableClasses(ClassReflectionUtil.getClassHierarchies(classes));
  }

  public static Set<Class<?>> getReloadableClassHierarchies(Collection<Class<?>> classes) {
    return retainReloadableClasses(ClassReflectionUtil.getClassHierarchies(classes));
  }
  
  /**
   * Static initializers run in textual order; this one resolves the method while the class
   * initializes, and a null result makes isLoadedClass always answer false.
   */
  private final static Method findLoadedClass = getFindLoadedClass();
  
  public static final Method getFindLoadedClass() {
    PrivilegedAction<Method> action = new PrivilegedAction<Method>() {
      public Method run() {
        try {
          Method result = ClassLoader.class.getDeclaredMethod(
            "findLoadedClass", new Class[] { String.class });
          // findLoadedClass is protected on ClassLoader, so it must be made accessible before it
          // can be invoked on arbitrary loaders.
          result.setAccessible(true);
          return result;
        } catch (Exception e) {
          LoggerFactory.getLogger("Util").error(e);
          return null;
        }
      }
    };
    return AccessController.doPrivileged(action);
  }
  
  public static final boolean isLoadedClass(ClassLoader loader, String name) {
    if (findLoadedClass == null) return false;
    try {
      // findLoadedClass only looks up classes the loader has already loaded and never starts a
      // load; a null loader makes invoke throw NullPointerException, which is logged and answered
      // with false.
      Object clazz = findLoadedClass.invoke(loader, new Object[] { name });
      return (clazz != null);
    } catch (Exception e) {
      LoggerFactory.getLogger("Util").info(
        "findLoadedClass for '" + name + "' failed on " + MiscUtil.identityToString(loader), e);
      return false;
    }
  }
  
  // Returns the reloadable classes of the hierarchy.
  public static Set<Class<?>> withParents(Class<?> clazz) {
    return getReloadableClassHierarchy(clazz);
  }
  
  // Returns the reloadable classes of the hierarchy, without the class itself (@see withParents(Class)).
  public static Set<Class<?>> getParents(Class<?> clazz) {
    Set<Class<?>> classes = getReloadableClassHierarchy(clazz);
    // Removing clazz after filtering leaves only its reloadable supertypes; if clazz was not
    // reloadable the removal changes nothing.
    classes.remove(clazz);
    return classes;
  }

  public static Set<Class<?>> withParentInterfaces(Class<?> clazz) {
    // Class.getInterfaces lists only the interfaces clazz declares itself; the set
    // ClassReflectionUtil.getClassHierarchies builds from them gets clazz added and is then
    // filtered.
    Set<Class<?>> classes = ClassReflectionUtil.getClassHierarchies(clazz.getInterfaces());
    classes.add(clazz);
    retainReloadableClasses(classes);
    return classes;
  }

  public static Set<Class<?>> withParentInterfaces(Collection<Class<?>> classes) {
    Set<Class<?>> allInterfaces = ClassReflectionUtil.getClassHierarchies(
        ClassReflectionUtil.getInterfaces(classes));
    // The given classes join their interfaces' hierarchies before filtering, so a reloadable class
    // in the input stays in the result.
    allInterfaces.addAll(classes);
    retainReloadableClasses(allInterfaces);
    return allInterfaces;
  }

  // Returns the reloadable classes from the hierarchies of the interfaces declared by clazz
  public static Set<Class<?>> getInterfaces(Class<?> clazz) {
    return getReloadableClassHierarchies(clazz.getInterfaces());
  }
}
