/*
 * Remembers, per class loader and class name, where the instrumented bytes of a class can be found
 * again when it is retransformed. An entry is either a ReloadKey, resolved through ReloadService,
 * or an Integer index into BytecodeCache. ClassTransformContext and DeferredRedefinition write
 * entries, and JRebelClassFileTransformer reads them back during guarded retransformation. A null
 * bootstrap loader is mapped to a fixed sentinel key.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadKey;
import com.talnolio.reload.ReloadService;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class RetransformCache {

  /* package-private */static final Logger2 LOG = Logger2.getLogger("ReTransformCache");

  // stands in for the bootstrap loader, which is null
  private static final Object nullLoaderKey = new Object();
  /**
   * WeakHashMap drops a loader's entries once the loader is unreachable; the static sentinel is
   * never dropped.
   */
  private static final Map<Object, Map<String, Object>> cachesByLoader = Collections.synchronizedMap(new WeakHashMap<Object, Map<String, Object>>());

  static void cacheReloadable(ReloadKey key, ClassLoader classLoader) {
    // The inner key is the name carried by the ReloadKey.
    getLoaderCache(classLoader).put(key.getName(), key);
  }

  static void cacheTransform(ClassLoader classLoader, ReloadKey key, String className, byte[] instrumentedBytes) {
    if(key != null) {
      cacheReloadable(key, classLoader);
    } else {
      // When BytecodeCache could not be created, -1 is stored here; getCachedBytes then returns
      // null while hasCachedBytes still returns true.
      Integer cacheKey = BytecodeCache.store(instrumentedBytes);
      getLoaderCache(classLoader).put(className, cacheKey);
    }
  }

  private static Map<String, Object> getLoaderCache(ClassLoader classLoader) {
    Object loaderKey = keyFor(classLoader);
    // Locking the synchronized map's own monitor makes the get-then-put atomic, so two threads
    // cannot each install a separate inner map for the same loader.
    synchronized(cachesByLoader) {
      Map<String, Object> loaderCache = cachesByLoader.get(loaderKey);
      if(loaderCache == null) {
        loaderCache = Collections.synchronizedMap(new IdentityWeakMap<String, Object>());
        cachesByLoader.put(loaderKey, loaderCache);
      }
      return loaderCache;
    }
  }

  /**
   * Gets the cache entry of the class.
   * 
   * @param clazz the class that is being redefined.
   * @return a reload key, a bytecode cache index, or null if nothing is cached.
   */
  private static Object getCachedEntry(Class<?> clazz) {
    // Reads without creating an inner map; class names are looked up in slash form, to match how
    // entries were stored.
    Map<String, Object> loaderCache = cachesByLoader.get(keyFor(clazz.getClassLoader()));
    return loaderCache != null ? loaderCache.get(clazz.getName().replace('.', '/')) : null;
  }

  public static byte[] getCachedBytes(Class<?> clazz) {
    Object cacheEntry = getCachedEntry(clazz);
    if(cacheEntry instanceof ReloadKey) {
      ReloadResult result = ReloadService.getInstance().findResult((ReloadKey)cacheEntry);
      return (result != null ? result.getBytes() : null);
    } else if(cacheEntry instanceof Integer) {
      return BytecodeCache.load(((Integer)cacheEntry).intValue());
    } else {
      return null;
    }
  }

  public static boolean hasCachedBytes(Class<?> clazz) {
    Object cacheEntry = getCachedEntry(clazz);
    if(cacheEntry != null) {
      return true;
    } else {
      LOG.info("no defined bytes cahced for {} in {}", clazz.getName(), MiscUtil.identityToString(clazz.getClassLoader()));
    }
    return false;
  }

  private static Object keyFor(ClassLoader loader) {
    return loader == null ? nullLoaderKey : loader;
  }

}
