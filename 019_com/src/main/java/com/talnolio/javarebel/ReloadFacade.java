/*
 * Static entry point to the reload hooks held in the public field hooks, which stays null until
 * assigned from outside this class. Methods differ in how they treat missing hooks: isRegistered
 * and isEnabled return false, getEntryClass returns null, transformName returns its input, and the
 * pause, resume, flush and reset calls do nothing; every other method dereferences hooks and
 * throws NullPointerException. getResource is the one method with its own logic, wrapping loaded
 * class bytes in a BytecodeResource.
 */
package com.talnolio.javarebel;

import java.util.Set;

import org.zeroturnaround.javarebel.Resource;

/**
 * This class directly delegates method calls to a ReloadHooks2 object.
 */
public class ReloadFacade {

  public static ReloadHooks2 hooks = null;

  public static boolean isRegistered(Class<?> clazz) {
    return hooks != null ? hooks.isRegistered(clazz) : false;
  }

  public static Class<?> resolveClass(Class<?> clazz) {
    return hooks.resolveClass(clazz);
  }

  public static void pauseReloading() {
    if (hooks != null) {
      hooks.pauseReloading();
    }
  }

  public static void resumeReloading() {
    if (hooks != null) {
      hooks.resumeReloading();
    }
  }

  public static void flushReloads() {
    if (hooks != null) {
      hooks.flushReloads();
    }
  }

  /**
   * Unlike pauseReloading there is no null guard here or in endReload;
   * ReflectionUtil.checkAndReload calls the two as a pair.
   */
  public static void beginReload() {
    hooks.beginReload();
  }

  public static void endReload() {
    hooks.endReload();
  }

  public static void reset() {
    if (hooks != null) {
      hooks.reset();
    }
  }

  /**
   * With no hooks, desc passes through unchanged, so the result is never null unless desc was.
   */
  public static String transformName(ClassLoader setContext, String desc) {
    return hooks == null ? desc : hooks.transformName(setContext, desc);
  }

  public static boolean isEnabled() {
    return hooks == null ? false : hooks.isEnabled();
  }

  public static String transformResourceName(String resourceFileName, ClassLoader loader) {
    return hooks.transformResourceName(resourceFileName, loader);
  }

  static String getClassResourceName(Class<?> clazz) {
    return hooks.getClassResourceName(clazz);
  }

  public static Class<?> getEntryClass() {
    return hooks == null ? null : hooks.getEntryClass();
  }

  private static byte[] loadClassBytes(ClassLoader loader, String transformedName) {
    return hooks.loadClassBytes(loader, transformedName);
  }

  /**
   * Returns null when the hooks supply no bytes for the name, otherwise wraps the bytes under that
   * same name.
   */
  public static Resource getResource(ClassLoader classLoader, String name) {
    byte[] b = loadClassBytes(classLoader, name);
    if (b == null) {
      return null;
    } else {
      return new BytecodeResource(name, b);
    }
  }

  public static boolean hasResource(ClassLoader loader, String classname) {
    return hooks.hasResource(loader, classname);
  }

  public static boolean isExcluded(String transformedName) {
    return hooks.isExcluded(transformedName);
  }

  static Class<?> loadReloadedClass(ClassLoader loader, String name) {
    return hooks.loadReloadedClass(loader, name);
  }

  public static void addLoaders(ClassLoader... loaders) {
    hooks.addLoaders(loaders);
  }

  public static void reloadClass(Class<?> oldClass) {
    hooks.reloadClass(oldClass);
  }

  public static void invalidateClass(Class<?> oldClass) {
    hooks.invalidateClass(oldClass);
  }

  public static boolean isIgnored(String className) {
    return hooks.isIgnored(className);
  }

  public static void addClassAlias(Class<?> aliasFor, String oldName) {
    hooks.addClassAlias(aliasFor, oldName);
  }

  public static void addClasses(Set<Class<?>> classes) {
    hooks.addClasses(classes);
  }
  
}
