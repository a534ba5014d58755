/*
 * Tracks ordinary class loaders that have been given a ReflectiveRebelClassLoader adapter, so
 * getRebelClassLoader can return a RebelClassLoader3 either for a loader that implements it
 * directly or for a registered one. Registering stores the adapter as an attribute of the loader
 * through ClassLoaderAttributes and marks the loader in CUSTOM_CLS. Registering does nothing
 * before VmBooted.booted is set, while MonitorLock reports an active resource, or for loaders the
 * configuration excludes.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.java4.RuntimeInstall;

import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;

public class RebelClassLoaderRegistry {

  private static final String REBEL_LOADER = "RebelClassloader";
  /**
   * Works as a weak set: the keys are loaders and every value is Boolean.TRUE. Weak keys mean that
   * marking a loader does not keep it reachable.
   */
  private static final Map CUSTOM_CLS = Collections.synchronizedMap(new WeakHashMap());

  public static void registerRebelClassLoader(URLClassLoader loader) {
    if (!com.talnolio.jrebelbase.VmBooted.booted || MonitorLock.isResourceActive()) {
      return;
    }
    if (ConfigurationFactory.getInstance().isClassLoaderExcluded(loader)) {
      return;
    }
    // The check and the put run under one lock, so two threads registering the same loader create
    // only one adapter. Any later call for that loader does nothing.
    synchronized (CUSTOM_CLS) {
      if (!CUSTOM_CLS.containsKey(loader)) {
        ClassLoaderAttributes.putValue(loader, RebelClassLoaderRegistry.REBEL_LOADER, new ReflectiveRebelClassLoader(loader));
        CUSTOM_CLS.put(loader, Boolean.TRUE);
      }
    }
  }

  /**
   * Variant for loaders that are not URLClassLoaders; the caller supplies the class resource
   * source instead of having one derived from the loader's URLs.
   */
  public static void registerRebelClassLoader(ClassLoader loader, ClassResourceSource source) {
    if (!com.talnolio.jrebelbase.VmBooted.booted || MonitorLock.isResourceActive()) {
      return;
    }
    if (ConfigurationFactory.getInstance().isClassLoaderExcluded(loader)) {
      return;
    }
    synchronized (CUSTOM_CLS) {
      if (!CUSTOM_CLS.containsKey(loader)) {
        ClassLoaderAttributes.putValue(loader, RebelClassLoaderRegistry.REBEL_LOADER, new ReflectiveRebelClassLoader(loader, source));
        CUSTOM_CLS.put(loader, Boolean.TRUE);
      }
    }
  }

  public static boolean isRebelClassLoader(ClassLoader loader) {
    return getRebelClassLoader(loader) != null;
  }

  public static RebelClassLoader3 getRebelClassLoader(ClassLoader loader) {
    // Loaders that implement RebelClassLoader3 themselves need no registration.
    if (loader instanceof RebelClassLoader3) {
      return (RebelClassLoader3) loader;
    }
    // Only loaders marked in CUSTOM_CLS are looked up, so a loader that was never registered gives
    // null.
    if (CUSTOM_CLS.containsKey(loader)) {
      return (RebelClassLoader3) ClassLoaderAttributes.getValue(loader, RebelClassLoaderRegistry.REBEL_LOADER);
    }
    return null;
  }

}
