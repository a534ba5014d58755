/*
 * Creates and tracks one ResourceRuntime per class loader. Both registration methods return early
 * until BootState.booted is set, while NestingGuard is active, or when the configuration excludes
 * the loader. Otherwise they build a runtime and store it in ClassLoaderStore under a fixed key:
 * register builds it from the loader's own URLs, and register2 from a source the caller supplies.
 * runtimesByLoader marks which loaders have been given a runtime, and getRuntime checks it before
 * reading the store, so a loader that was never registered yields null.
 */
package com.talnolio.javarebel;

import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * Registry of all active {@link ResourceRuntime classloader
 * runtimes} for managed classloaders.
 */
public class ClassLoaderRuntimeRegistry {

  private static final String CLASS_LOADER_RUNTIME_KEY = "ClassLoaderRuntime";

  /**
   * Keys are compared by identity, and the stored value is always true, so only the presence of a
   * key matters.
   */
  private static final Map<ClassLoader,Boolean> runtimesByLoader = Collections.synchronizedMap(new WeakIdentityHashMap());

  /**
   * Register a new classloader in the system.
   */
  public static void register(URLClassLoader cl) {
    if (!BootState.booted || NestingGuard.isActive() || ConfigurationFactory.getInstance().isClassLoaderExcluded(cl)) {
      return;
    }
    // The check and the insert happen under one lock, so two threads registering the same loader
    // create only one runtime, and a repeat call does nothing.
    synchronized (runtimesByLoader) {
      if (!runtimesByLoader.containsKey(cl)) {
        ClassLoaderStore.putValue(cl, CLASS_LOADER_RUNTIME_KEY, createRuntime(cl));
        runtimesByLoader.put(cl, true);
      }
    }
  }

  public static void register2(ClassLoader classLoader2, ClassResourceSource classResourceSource) {
    if (!BootState.booted || NestingGuard.isActive() || ConfigurationFactory.getInstance().isClassLoaderExcluded(classLoader2)) {
      return;
    }
    synchronized (runtimesByLoader) {
      if (!runtimesByLoader.containsKey(classLoader2)) {
        ClassLoaderStore.putValue(classLoader2, CLASS_LOADER_RUNTIME_KEY, newRuntime(classLoader2, classResourceSource));
        runtimesByLoader.put(classLoader2, true);
      }
    }
  }

  /**
   * Returns the runtime instance for {@link ClassLoader} if any.
   * @returns runtime instance or null
   */
  public static ResourceRuntime getRuntime(ClassLoader cl) {
    return runtimesByLoader.containsKey(cl) ? (ResourceRuntime)ClassLoaderStore.getValue(cl, CLASS_LOADER_RUNTIME_KEY) : null;
  }

  private static ResourceRuntime createRuntime(URLClassLoader cl) {
    return newRuntime(cl, new URLClassLoaderResourceSource(cl));
  }

  private static ResourceRuntime newRuntime(ClassLoader classLoader, ClassResourceSource source) {
    return new ResourceRuntime(classLoader, source);
  }

}
