/*
 * Tracks reference-counted handles per loader and name in a global map, plus a per-thread map of
 * the handles each thread acquired. acquire and releaseKey update both maps under the global map's
 * lock. markLoaded then marks a handle active if the loading thread acquired it, or otherwise if
 * registerCurrentThread added that thread. A handle leaves the global map when its count returns
 * to zero.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LoaderRegistry {
  /**
   * Per-thread map created by ThreadLocalMapHolder and touched only from its owning thread.
   */
  private static final ThreadLocal<Map<LoaderKey, LoaderHandle>> threadRegistry = new ThreadLocalMapHolder();
  private static final Map<LoaderKey, LoaderHandle> registry = Collections.synchronizedMap(new HashMap<LoaderKey, LoaderHandle>());

  public static boolean isRegisteredInThread(ClassLoader loader, String resourceName) {
    // True only if this thread acquired the key and has not released it since.
    return threadRegistry.get().containsKey(new LoaderKey(loader, resourceName));
  }

  public static LoaderHandle acquire(ClassLoader loader, String resourceName) {
    // Locking the synchronized map itself makes the get, put and count update one atomic step.
    synchronized (registry) {
      LoaderKey key = new LoaderKey(loader, resourceName);
      LoaderHandle result = registry.get(key);
      if (result == null) {
        result = new LoaderHandle(key);
        registry.put(key, result);
      }

      // Each acquire adds one; two acquires and then one release leave the count at 1, with the
      // handle still registered.
      result.refCount++;
      threadRegistry.get().put(key, result);
      return result;
    }
  }

  static void releaseKey(LoaderKey key) {
    synchronized (registry) {
      // Removes the key from this thread's map even when other holders remain, so a single release
      // clears it for the calling thread.
      threadRegistry.get().remove(key);
      LoaderHandle handle = registry.get(key);
      handle.refCount--;
      if (handle.refCount == 0) {
        registry.remove(key);
      }
    }
  }

  public static void release(ClassLoader loader, String resourceName) {
    releaseKey(new LoaderKey(loader, resourceName));
  }

  public static void registerCurrentThread(ClassLoader loader, String resourceName) {
    // Records the thread only if the key is currently acquired; otherwise nothing happens.
    LoaderHandle result = registry.get(new LoaderKey(loader, resourceName));
    if (result != null) {
      result.threads.add(Thread.currentThread());
    }
  }

  public static void markLoaded(Class<?> c) {
    // Built from the class's own loader and name, so it matches a key acquired with the dotted
    // class name.
    LoaderHandle handle = threadRegistry.get().get(new LoaderKey(c.getClassLoader(), c.getName()));
    if (handle != null) {
      handle.active = true;
    } else {
      handle = registry.get(new LoaderKey(c.getClassLoader(), c.getName()));
      if (handle != null) {
        // Set to false, not left unchanged, when this thread was never registered for the handle.
        handle.active = handle.threads.contains(Thread.currentThread());
      }
    }
  }
}
