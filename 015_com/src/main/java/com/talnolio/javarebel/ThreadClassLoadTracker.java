/*
 * Keeps the counts in a per-thread map, so no locking is needed and one thread's acquires never
 * show in another thread. A fresh ClassLoaderKey is built on each call and matches by name and
 * loader identity.
 */
package com.talnolio.javarebel;

import java.util.Map;

/**
 * Counts, per thread, the nested load requests for a class name in a class loader.
 */
public class ThreadClassLoadTracker {

  private final ThreadLocal<Map<ClassLoaderKey, RefCounter>> loaderCounts;

  {
    loaderCounts = new LoadTrackerThreadLocal(this);
  }

  public void acquire(String className, ClassLoader classLoader) {
    ClassLoaderKey key = keyOf(className, classLoader);
    // The first acquire stores a counter at one, and later ones increment it.
    RefCounter mapEntry = loaderCounts.get().get(key);
    if (mapEntry == null) {
      RefCounter counter = new RefCounter(1);
      loaderCounts.get().put(key, counter);
    } else {
      mapEntry.increment();
    }
  }

  public void release(String className, ClassLoader classLoader) {
    ClassLoaderKey key = keyOf(className, classLoader);
    RefCounter mapEntry = loaderCounts.get().get(key);
    // release needs an earlier acquire for the same name and loader on this thread, or there is no
    // entry. When the count reaches zero the entry is removed, and isLoaded turns false.
    mapEntry.decrement();
    if (mapEntry.intValue() == 0) {
      loaderCounts.get().remove(key);
    }
  }

  public boolean isLoaded(String className, ClassLoader classLoader) {
    return loaderCounts.get().get(keyOf(className, classLoader)) != null;
  }

  private static ClassLoaderKey keyOf(String className, ClassLoader classLoader) {
    return new ClassLoaderKey(className, classLoader);
  }

}
