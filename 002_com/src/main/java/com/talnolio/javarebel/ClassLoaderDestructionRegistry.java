/*
 * Keeps an ordered, duplicate-free set of destruction listeners per class loader and runs them
 * once when notifyDestroyed is called for that loader. Loaders are weak keys in a synchronized
 * WeakHashMap. If a loader is collected before notification, its entry vanishes and its listeners
 * are never called. Adding goes through getListeners, which creates a loader's set on first use,
 * while removal scans the set of every loader.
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

  private static final Logger2 log = Logger2.getLogger("Core-SDK");

  /**
   * Weak keys, so registered class loaders can still be garbage collected.
   */
  private final Map<ClassLoader, Collection<ClassLoaderDestructionListener>> listenersByLoader = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Collection<ClassLoaderDestructionListener>>());

  private Collection<ClassLoaderDestructionListener> getListeners(ClassLoader loader) {
    // The map lock is held across get and put, so two threads adding for a new loader share one
    // set.
    synchronized (listenersByLoader) {
      Collection<ClassLoaderDestructionListener> list = listenersByLoader.get(loader);
      if (list == null) {
        list = Collections.synchronizedSet(new LinkedHashSet<ClassLoaderDestructionListener>());
        listenersByLoader.put(loader, list);
      }
      return list;
    }
  }

  public void addListener(ClassLoader loader, ClassLoaderDestructionListener listener) {
    if (loader == null) {
      return;
    }
    // A listener already in the set is neither added again nor logged.
    if (getListeners(loader).add(listener)) {
      if (log.isInfoEnabled()) {
        log.info("Registered destruction listener '" + MiscUtil.dumpToString(listener) + "' for '" + MiscUtil.identityToString(loader) + "'.");
      }
    }
  }

  public void removeListener(ClassLoaderDestructionListener listener) {
    synchronized (listenersByLoader) {
      for (Map.Entry<ClassLoader, Collection<ClassLoaderDestructionListener>> entry : listenersByLoader.entrySet()) {
        ClassLoader loader = entry.getKey();
        Collection<ClassLoaderDestructionListener> listeners = entry.getValue();
        if (listeners.remove(listener)) {
          log.info("Removed destruction listener '" + MiscUtil.dumpToString(listener) + "' for '" + MiscUtil.identityToString(loader) + "'.");
        }
      }
    }
  }

  public void notifyDestroyed(ClassLoader loader) {
    // The entry is removed before any listener runs, so a second notification for the same loader
    // finds nothing and calls no one.
    Collection<ClassLoaderDestructionListener> listeners = listenersByLoader.remove(loader);
    if (listeners == null) {
      return;
    }
    for (ClassLoaderDestructionListener listener : listeners) {
      try {
        listener.onDestroy(loader);
      }
      catch (Throwable e) {
        String message =  "An error occured in a " + PluginConfig.getImplementationTitle() + " plugin while handling a class loader destroy event:";
        log.errorToConsole(message, e);
      }
    }
  }
}
