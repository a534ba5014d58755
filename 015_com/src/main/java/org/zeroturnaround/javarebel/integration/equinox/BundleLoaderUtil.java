/*
 * Keeps a static registry of bundle loader objects and a negative-lookup cache keyed by name.
 * Adding or removing a loader changes the weak identity set under its own lock. It also drops the
 * array snapshot and clears the whole miss cache, because the set of findable names may have
 * changed. getBundleLoaders rebuilds the snapshot lazily. skip and notFound read and write the
 * miss timestamps.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Helper class that tracks BundleLoader instances.
 */
public class BundleLoaderUtil {

  private final static Map<String, Long> lastCheckCache = Collections.synchronizedMap(new HashMap<String, Long>());

  private final static Set<Object> knownBundleLoaders = WeakUtil.createWeakIdentityHashSet();
  /**
   * Snapshot shared by callers until the next add or remove sets it back to null.
   */
  private volatile static Object[] loaders = null;

  public static void addBundleLoader(Object loader) {
    synchronized (knownBundleLoaders) {
      knownBundleLoaders.add(loader);
      loaders = null;
    }
    lastCheckCache.clear();
  }

  public static void removeBundleLoader(Object loader) {
    synchronized (knownBundleLoaders) {
      knownBundleLoaders.remove(loader);
      loaders = null;
    }
    lastCheckCache.clear();
  }

  public static Object[] getBundleLoaders() {
    synchronized (knownBundleLoaders) {
      if (loaders == null) {
        loaders = knownBundleLoaders.toArray();
      }
      return loaders;
    }
  }

  /**
   * Example: with a 3000 ms check interval and a miss at 10000, skip returns true at 12000 and
   * false at 13000, since 10000 > 10000 fails.
   */
  public static boolean skip(String name) {
    Long lastCheck = lastCheckCache.get(name);
    return (lastCheck != null && lastCheck > (System.currentTimeMillis() - ConfigurationFactory.getInstance().getCheckInterval()));
  }

  public static void notFound(String name) {
    lastCheckCache.put(name, System.currentTimeMillis());
  }
}
