/*
 * Implements the SDK Reloader by asking RebelClassLoaders for the runtime that owns a class and
 * delegating reload checks to it. Load and reload listeners are kept in static lists shared across
 * instances. The package-level fire methods notify them with event code 0 for a load and 1 for a
 * reload.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Reloader;

public class SDKReloaderImpl implements Reloader {
  private static List<ClassEventListener> reloadListeners = new ArrayList();
  private static List<ClassEventListener> loadListeners = new ArrayList();

  public boolean isReloadEnabled() {
    // Reports the global VerifyChecker.legacyFlag value, not any per-class state.
    return VerifyChecker.legacyFlag;
  }

  /**
   * Returns false when RebelClassLoaders finds no runtime for the class; otherwise the runtime
   * decides whether it holds the class.
   */
  public boolean isReloadableClass(Class cls) {
    RebelRuntime reloadContext = RebelClassLoaders.getRebelRuntime(cls);
    if (reloadContext == null) {
      return false;
    }
    return reloadContext.hasRebelClass(cls);
  }

  /**
   * Checking reloadability first returns false for a class with no runtime, before the runtime is
   * looked up again and called. ClassNotFoundException is rethrown through ReloadException.wrap.
   */
  public boolean checkAndReload(Class className) {
    if (!isReloadableClass(className)) {
      return false;
    }
    try {
      return RebelClassLoaders.getRebelRuntime(className).checkAndReload(className);
    } catch (ClassNotFoundException e) {
      throw ReloadException.wrap(e);
    }
  }

  /**
   * Listeners are called in registration order on the calling thread, and an exception from one
   * stops the rest.
   */
  static void fireReloadListeners(Class cls) {
    for (Iterator it = reloadListeners.iterator(); it.hasNext();) {
      ClassEventListener l = (ClassEventListener) it.next();
      l.onClassEvent(1, cls);
    }
  }

  static void fireLoadListeners(Class cls) {
    if(loadListeners.size() == 0) {
      return;
    }
    for (Iterator it = loadListeners.iterator(); it.hasNext();) {
      ClassEventListener l = (ClassEventListener) it.next();
      l.onClassEvent(0, cls);
    }
  }

  public void addClassReloadListener(ClassEventListener l) {
    reloadListeners.add(l);
  }

  /**
   * Removes one matching occurrence, so a listener added twice stays registered once.
   */
  public void removeClassReloadListener(ClassEventListener l) {
    reloadListeners.remove(l);
  }

  public void addClassLoadListener(ClassEventListener l) {
    loadListeners.add(l);
  }

  public void removeClassLoadListener(ClassEventListener l) {
    loadListeners.remove(l);
  }
}
