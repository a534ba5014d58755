package org.zeroturnaround.javarebel;

import java.lang.ref.Reference;

/**
 * Used to register and process listeners wrapping various callbacks.
 */
public interface Reloader {

  /**
   * Is reloading enabled?
   */
  boolean isReloadEnabled();

  /**
   * Whether the provided class can be reloaded?
   */
  boolean isReloadableClass(Class<?> clazz);

  /**
   * Whether the provided class instance is reloading right at the moment?
   */
  boolean isReloadingClass(Class<?> clazz);

  /**
   * Checks the class and reloads it if needed.
   *
   * @return <code>true</code> if given type was reloaded.
   */
  boolean checkAndReload(Class<?> clazz);

  /**
   * Whether a reload of the provided class is pending.
   */
  boolean hasPendingReload(Class<?> clazz);

  /**
   * Forces a reload check.
   */
  void forceCheck();

  /**
   * Triggers a class reload check.
   */
  void triggerClassReload();

  /**
   * Waits for a pending reload.
   */
  void waitForReload();

  /**
   * Listeners called when a class is loaded.
   */
  void addClassLoadListener(ClassEventListener l);

  /**
   * Counterpart of addClassLoadListener; load listeners have no Reference-based form.
   */
  void removeClassLoadListener(ClassEventListener l);

  /**
   * Listeners called on a event when JRebel loads a new version of some class.
   */
  void addClassReloadListener(ClassEventListener l);

  /**
   * Listeners called on a event when JRebel loads a new version of some class.
   */
  void addClassReloadListener(Reference<? extends ClassEventListener> l);

  /**
   * Listeners called on a event when JRebel loads a new version of the given class.
   */
  void addClassReloadListener(Class<?> clazz, ClassEventListener l);

  /**
   * Listeners called on a event when JRebel loads a new version of the given classes.
   */
  void addClassReloadListener(Class<?>[] clazz, ClassEventListener l);

  /**
   * Listeners called on a event when JRebel loads a new version of a dependency
   * used by the given class.
   */
  void addDependencyReloadListener(Class<?> asBaseClass, Class<?>[] dependencies, ClassEventListener l);

  void addHierarchyReloadListener(Class<?> clazz, ClassEventListener l);

  /**
   * The listener is called before the given class is checked for changes.
   */
  void addReloadCheckListener(Class<?> clazz, ReloadCheckListener listener);

  /**
   * Registers a check to be run before reloading. Does nothing by default.
   *
   * @param runnable the check to be registered.
   */
  default void addBeforeReloadCheck(Runnable runnable) {}

  /**
   * Removes a check registered with {@link #addBeforeReloadCheck(Runnable)}. Does nothing by default.
   *
   * @param runnable the runnable to be removed.
   */
  default void removeBeforeReloadCheck(Runnable runnable) {}

  /**
   * Removes a listener added directly; the overload below is the matching form for one added
   * through a Reference.
   */
  void removeClassReloadListener(ClassEventListener l);

  void removeClassReloadListener(Reference<? extends ClassEventListener> l);

  void reinitClass(Class<?> clazz);

  void reinitOnReload(Class<?> clazz);

  /**
   * Names the class by its JVM name, so no Class object is needed to register it.
   */
  void reinitOnReload(String classJVMName);

  /**
   * Blocks reload listeners from being called.
   */
  void blockReloadListeners(int withRespectToDepth);
}
