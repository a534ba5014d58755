/*
 * Lets callers attach destruction listeners to a class loader and fires them once when
 * notifyDestroyed is called for that loader. Listeners sit in an insertion-ordered set per loader,
 * inside a weak-keyed map, so loaders that are collected without notification drop their listeners
 * silently. notifyDestroyed takes the loader's set out of the map before calling listeners, so a
 * second notification finds nothing.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ClassLoaderDestructionNotifier
{

  private static final RebelLogger log = RebelLogger.getInstance("Core-SDK");

  /**
   * Weak keys keep this map from holding class loaders in memory.
   */
  private final Map listenersByLoader = Collections.synchronizedMap(new WeakHashMap());

  private Collection getListeners(ClassLoader loader)
  {
    synchronized (listenersByLoader)
    {
      Collection listeners = (Collection)listenersByLoader.get(loader);
      if (listeners == null)
      {
        // LinkedHashSet keeps registration order and ignores a listener added twice.
        listeners = Collections.synchronizedSet(new LinkedHashSet());
        listenersByLoader.put(loader, listeners);
      }
      return listeners;
    }
  }

  public void addListener(ClassLoader loader, ClassLoaderDestructionListener listener)
  {
    // A null loader is ignored, so listeners cannot be registered for it.
    if (loader == null)
    {
      return;
    }

    // Logs only when the listener was newly added, not on a duplicate.
    if (getListeners(loader).add(listener))
    {
      if (log.isInfoEnabled()) {
        log.info("Registered destruction listener '" + MiscUtil.dumpToString(listener) + "' for '" + MiscUtil.identityToString(loader) + "'.");
      }
    }
  }

  public void removeListener(ClassLoaderDestructionListener listener)
  {
    synchronized (listenersByLoader)
    {
      // Scans every loader, so a listener registered for several loaders is removed from each.
      for (Map.Entry entry: (Set<Map.Entry>)listenersByLoader.entrySet())
      {
        ClassLoader loader = (ClassLoader)entry.getKey();
        if (((Collection)entry.getValue()).remove(listener))
        {
          log.info("Removed destruction listener '" + MiscUtil.dumpToString(listener) + "' for '" + MiscUtil.identityToString(loader) + "'.");
        }
      }
    }
  }

  public void notifyDestroyed(ClassLoader loader)
  {
    Collection listeners = (Collection)listenersByLoader.remove(loader);
    if (listeners == null) return;
    
    for (ClassLoaderDestructionListener listener: (Collection<ClassLoaderDestructionListener>)listeners) {
      // Each listener is guarded on its own, so one that throws is logged and the rest still run.
      try {
	listener.onDestroy(loader);
      }
      catch (Throwable e) {
	String message = "An error occured in a " + PluginConfig.getImplementationTitle() + " plugin while handling a class loader destroy event:";
	log.errorEcho(message, e);
      }
    }
  }
}
