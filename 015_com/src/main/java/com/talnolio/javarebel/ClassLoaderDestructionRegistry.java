/*
 * Collects destruction listeners per class loader and calls them when a loader is reported
 * destroyed. The map is a WeakHashMap keyed by loader, so a collected loader's entry can vanish
 * without any notification. Each value is an insertion-ordered set, so a listener added twice for
 * one loader runs once. notifyDestroyed takes the loader's set out of the map before calling the
 * listeners, so a second notification for the same loader finds nothing. A failing listener is
 * logged and the rest still run.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ClassLoaderDestructionRegistry {

  private static final RebelLogger logger = RebelLogger.getInstance("Core-SDK");

  private final Map<ClassLoader, Collection<ClassLoaderDestructionListener>> destructionListeners =
      Collections.synchronizedMap(new WeakHashMap<ClassLoader, Collection<ClassLoaderDestructionListener>>());

  /**
   * Lookup and insert happen under the map's lock, so concurrent adders for one loader share a
   * single set.
   */
  private Collection<ClassLoaderDestructionListener> getListeners(ClassLoader classLoader) {
    synchronized (destructionListeners) {
      Collection<ClassLoaderDestructionListener> set = destructionListeners.get(classLoader);
      if (set == null) {
        set = Collections.synchronizedSet(new LinkedHashSet<ClassLoaderDestructionListener>());
        destructionListeners.put(classLoader, set);
      }
      return set;
    }
  }

  public void addListener(ClassLoader classLoader, ClassLoaderDestructionListener listener) {
    if (classLoader == null) {
      // system class loader won't be removed ever
      return;
    }

    // add returns false for a listener already in the set, so only new registrations are logged.
    if (getListeners(classLoader).add(listener)) {
      if (logger.isInfoEnabled()) {
        logger.info("Registered destruction listener '" + MiscUtil.dumpToString(listener) + "' for '" + MiscUtil.identityToString(classLoader) + "'.");
      }
    }
  }

  public void removeListener(ClassLoaderDestructionListener listener) {
    // Iterating a synchronized map's entry set requires holding its lock; the listener is removed
    // from every loader's set.
    synchronized (destructionListeners) {
      for (Map.Entry<ClassLoader, Collection<ClassLoaderDestructionListener>> entry : destructionListeners.entrySet()) {
        ClassLoader loader = entry.getKey();
        if (entry.getValue().remove(listener)) {
          logger.info("Removed destruction listener '" + MiscUtil.dumpToString(listener) + "' for '" + MiscUtil.identityToString(loader) + "'.");
        }
      }
    }
  }

  public void notifyDestroyed(ClassLoader classLoader) {
    Collection<ClassLoaderDestructionListener> listeners = destructionListeners.remove(classLoader);
    if (listeners == null) {
      return;
    }

    for (ClassLoaderDestructionListener listener : listeners) {
      try {
        listener.onDestroy(classLoader);
      } catch (Throwable e) {
        String msg = "An error occured in a "+ PluginConfig.getProductName() + " plugin while handling a class loader destroy event:";
        logger.errorEcho(msg, e);
      }
    }
  }

}
