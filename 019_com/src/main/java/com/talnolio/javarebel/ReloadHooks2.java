/*
 * Operations the reload machinery provides, installed as ReloadFacade.hooks and reached through
 * its static methods.
 */
package com.talnolio.javarebel;

import java.security.ProtectionDomain;
import java.util.Set;

public interface ReloadHooks2 {

  boolean isRegistered(Class<?> clazz);

  /**
   * ReflectionUtil lists members and initializes classes through the class returned here rather
   * than the one passed in.
   */
  Class<?> resolveClass(Class<?> clazz);

  void pauseReloading();

  void resumeReloading();

  void flushReloads();

  void beginReload();

  void endReload();

  void reset();

  String transformName(ClassLoader setContext, String desc);

  /**
   * ReflectionUtil copies the negation of this result into each member row as the disabled flag.
   */
  boolean isEnabled();

  byte[] transformClassBytes(ClassLoader loader, String transformedName, byte[] bytes, int old_hash,
      int new_hash, ProtectionDomain protectionDomain);

  String transformResourceName(String resourceFileName, ClassLoader loader);

  String getClassResourceName(Class<?> clazz);

  Class<?> getEntryClass();

  /**
   * A null result makes ReloadFacade.getResource report no resource.
   */
  byte[] loadClassBytes(ClassLoader classLoader, String transformedName);

  boolean hasResource(ClassLoader loader, String name);

  boolean isExcluded(String transformedName);

  Class<?> loadReloadedClass(ClassLoader loader, String name);

  void addLoaders(ClassLoader... loaders);

  void reloadClass(Class<?> oldClass);

  void invalidateClass(Class<?> clazz);

  boolean isIgnored(String name);

  void addClassAlias(Class<?> aliasFor, String oldName);

  void addClasses(Set<Class<?>> classes);
  
}
