/*
 * Keeps one process-wide registry of clearable caches and clears them all on demand. register adds
 * the holder returned by _jr$gOrg together with a weak reference to the context class loader
 * current at that moment. clearAllCaches first flushes the bean Introspector and the serialization
 * descriptor caches. It then snapshots the registry and clears each cache with its recorded loader
 * installed as the thread's context loader, restoring the caller's loader at the end.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.CopiedList;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.WeakLoaderMap;
import com.talnolio.jrebelbase.ClearableCache;

import java.awt.Window;
import java.beans.Introspector;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class CacheManager {
  private static final RebelLogger log = RebelLogger.getInstance("ClearCacheManager");

  private static final CacheManager INSTANCE = new CacheManager();

  public static CacheManager getInstance() {
    return INSTANCE;
  }

  private CacheManager() {
  }

  /**
   * Wrapped with Collections.synchronizedMap so register and clearAllCaches can run on different
   * threads; iteration still needs the map's own lock.
   */
  private final Map<ClearableCache, Reference<ClassLoader>> cacheRegistry = Collections
      .synchronizedMap(new WeakLoaderMap<>());

  public void register(ClearableCache cache) {
    // The key is the holder returned by _jr$gOrg, not the argument, so two wrappers returning the
    // same holder produce a single entry.
    ClearableCache cacheHolder = cache._jr$gOrg();
    if (!cacheRegistry.containsKey(cacheHolder)) {
      // Trace output skips class loaders, Swing components and AWT windows.
      if (!(cacheHolder instanceof ClassLoader) && !(cacheHolder instanceof JComponent) && !(cacheHolder instanceof Window) && log.isTraceEnabled()) {
        log.trace("Registering cache: {}", cacheHolder);
      }
      // Held through a WeakReference, so the entry itself does not keep the registering thread's
      // context loader reachable.
      cacheRegistry.put(cacheHolder, new WeakReference<ClassLoader>(Thread.currentThread().getContextClassLoader()));
    }
  }

  /**
   * Empties every static Map-typed field in the JDK serialization cache holder and the IBM RMI
   * equivalent; each block swallows its own failure, such as a missing class, so one absent
   * runtime doesn't block the other.
   */
  private void clearSerializationCaches() {
    try {
      Class<?> clazz = Class.forName("java.io.ObjectStreamClass$Caches");
      for (Field field : clazz.getDeclaredFields()) {
        Class<?> type = field.getType();
        if (Map.class.isAssignableFrom(type)) {
          field.setAccessible(true);
          ((Map) field.get(null)).clear();
        }
      }
    } catch (Exception ignored) {
    }

    try {
      Class<?> clazz = Class.forName("com.ibm.rmi.io.ObjectStreamClass$ObjectStreamClassCache$ClassToOSCCache");
      for (Field field : clazz.getDeclaredFields()) {
        Class<?> type = field.getType();
        if (Map.class.isAssignableFrom(type)) {
          field.setAccessible(true);
          ((Map) field.get(null)).clear();
        }
      }
    } catch (Exception ignored) {
    }
  }

  synchronized void clearAllCaches() {
    Introspector.flushCaches();
    clearSerializationCaches();

    ClassLoader previousCtx = MiscUtil.getContextClassLoader();
    List<ClearableCache> caches;
    // Copying under the map's lock gives a stable snapshot; the clearing loop below then runs
    // without holding that lock.
    synchronized (cacheRegistry) {
      caches = new CopiedList<>(cacheRegistry.keySet());
    }
    try {
      for (ClearableCache cache : caches) {
        ClassLoader ctxLoader = cacheRegistry.get(cache).get();
        // If the recorded loader has been collected, the cache's own defining loader is used
        // instead.
        if (ctxLoader == null) {
          ctxLoader = cache.getClass().getClassLoader();
        }
        MiscUtil.setContextClassLoader(ctxLoader);
        try {
          if (!(cache instanceof ClassLoader) && log.isTraceEnabled()) {
            log.trace("Clearing cache: {}", cache);
          }
          cache.javeleon$$clearCache();
        } catch (Throwable t) {
          if (log.isErrorEnabled()) {
            log.errorEcho("Cache clear failed", t);
          }
        }
      }
    } finally {
      // Runs even if the loop throws, so the caller's context loader is always restored.
      MiscUtil.setContextClassLoader(previousCtx);
    }
  }
}
