/*
 * Keeps, for each class loader, the listeners to notify when that loader is destroyed, and calls
 * them in fireDestroy. The map holds loaders weakly, so an entry disappears without firing when
 * its loader is collected. Adding, removing and firing all go through the same synchronized map. A
 * listener's failure is logged and does not stop the others.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class DestructionListenerRegistry {

  private static final CoreLogger log = CoreLogger.getInstance("Core-SDK");

  private final Map<ClassLoader, Collection<ClassLoaderDestructionListener>> listenersByLoader =
      Collections.synchronizedMap(new WeakHashMap<ClassLoader, Collection<ClassLoaderDestructionListener>>());

  private Collection<ClassLoaderDestructionListener> getListeners(ClassLoader cl) {
    // Locking the map makes lookup and insert atomic, so concurrent adds for one loader share one
    // set.
    synchronized (listenersByLoader) {
      Collection<ClassLoaderDestructionListener> listeners = listenersByLoader.get(cl);
      if (listeners == null) {
        // A linked set keeps registration order for firing. It ignores a second add of an equal
        // listener, which is then not logged.
        listeners = Collections.synchronizedSet(new LinkedHashSet<ClassLoaderDestructionListener>());
        listenersByLoader.put(cl, listeners);
      }
      return listeners;
    }
  }

  public void addListener(ClassLoader cl, ClassLoaderDestructionListener listener) {
    // Listeners for a null loader are dropped silently.
    if (cl == null) return;
    boolean added = getListeners(cl).add(listener);
    if (added && log.isInfoEnabled()) {
      log.info("Registered destruction listener '" + MiscUtil.dumpToString(listener) + "' for '"
               + MiscUtil.identityToString(cl) + "'.");
    }
  }

  public void removeListener(ClassLoaderDestructionListener listener) {
    // Iterating a synchronized map's views requires holding its lock. Sets emptied here stay in
    // the map.
    synchronized (listenersByLoader) {
      Iterator<Map.Entry<ClassLoader, Collection<ClassLoaderDestructionListener>>> it = listenersByLoader.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<ClassLoader, Collection<ClassLoaderDestructionListener>> entry = it.next();
        ClassLoader cl = entry.getKey();
        boolean removed = entry.getValue().remove(listener);
        if (removed) {
          log.info("Removed destruction listener '" + MiscUtil.dumpToString(listener) + "' for '"
                   + MiscUtil.identityToString(cl) + "'.");
        }
      }
    }
  }

  public void fireDestroy(ClassLoader loader) {
    // Removing the entry first means a second call for the same loader finds nothing and returns,
    // so each registered listener fires at most once.
    Collection<ClassLoaderDestructionListener> listeners = listenersByLoader.remove(loader);
    if (listeners == null) return;

    Iterator<ClassLoaderDestructionListener> it = listeners.iterator();
    while (it.hasNext()) {
      ClassLoaderDestructionListener listener = it.next();
      try {
        listener.onDestroy(loader);
      } catch (Throwable ex) {
        String msg = "An error occured in a " + RebelConfig.getImplementationTitle2() + " plugin while handling a class loader destroy event:";
        log.errorEcho(msg, ex);
      }
    }
  }

}
