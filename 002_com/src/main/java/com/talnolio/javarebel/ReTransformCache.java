/*
 * Remembers, per defining class loader, where each class's transformed bytes can be found again so
 * retransformation can return them: either a ClassCache key or an id from BytecodeCache. Both
 * outer maps are keyed by loader, with the boot loader represented by the private lock object.
 * Their inner maps are looked up by the class's slash-separated name. ClassTransformation and
 * ReloadTask write entries; JRebelClassFileTransformer reads them.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import com.talnolio.reload.CacheKey;
import com.talnolio.reload.ClassBytes;
import com.talnolio.reload.ClassCache;

import java.util.Collections;
import java.util.Map;

class ReTransformCache {
  static final Logger2 log = Logger2.getLogger("ReTransformCache");
  private static final Object lock = new Object();

  private static final Map<Object, Map<String, CacheKey>> cacheByLoader = Collections.synchronizedMap(new WeakIdentityHashMap2<Object, Map<String, CacheKey>>());
  private static final Map<Object, Map<String, Integer>> sizeByLoader = Collections.synchronizedMap(new WeakIdentityHashMap2<Object, Map<String, Integer>>());

  static void putCachedEntry(CacheKey cacheKey, ClassLoader loader) {
    Object owner = keyOf(loader);
    Map cache;
    // The get-then-create runs under the outer map's lock so two threads cannot each install an
    // inner map for one loader and lose entries.
    synchronized (cacheByLoader) {
      cache = cacheByLoader.get(owner);
      if (cache == null) {
        cache = Collections.synchronizedMap(new DefaultHashMap<String, CacheKey>());
        cacheByLoader.put(owner, cache);
      }
    }

    cache.put(cacheKey.getName(), cacheKey);
  }

  private static void putCachedSize(int size, ClassLoader loader, String className) {
    Object owner = keyOf(loader);
    Map cache;
    synchronized (sizeByLoader) {
      cache = sizeByLoader.get(owner);
      if (cache == null) {
        cache = Collections.synchronizedMap(new DefaultHashMap<String, Integer>());
        sizeByLoader.put(owner, cache);
      }
    }

    cache.put(className, Integer.valueOf(size));
  }

  /**
   * Tries the cache key first; a key whose entry readEntry cannot return falls through to the
   * BytecodeCache id. null when neither yields bytes.
   */
  public static byte[] getCachedBytes(Class<?> c) {
    Object owner = keyOf(c.getClassLoader());
    Map keys = cacheByLoader.get(owner);
    if (keys != null) {
      CacheKey key = (CacheKey)keys.get(c.getName().replace('.', '/'));
      if (key != null) {
        ClassBytes cached = ClassCache.getInstance().readEntry(key);
        if (cached != null) {
          return cached.getBytes();
        }
      }
    }

    Map sizes = sizeByLoader.get(owner);
    if (sizes != null) {
      Integer size = (Integer)sizes.get(c.getName().replace('.', '/'));
      if (size != null) {
        return BytecodeCache.get(size.intValue());
      }
    }

    return null;
  }

  /**
   * True when either record exists, whether or not its bytes are still readable; a miss is logged.
   */
  public static boolean hasCachedBytes(Class<?> c) {
    Object owner = keyOf(c.getClassLoader());
    Map keys = cacheByLoader.get(owner);
    if (keys != null) {
      CacheKey key = (CacheKey)keys.get(c.getName().replace('.', '/'));
      if (key != null) {
        return true;
      }
    }

    Map sizes = sizeByLoader.get(owner);
    if (sizes != null) {
      Integer size = (Integer)sizes.get(c.getName().replace('.', '/'));
      if (size != null) {
        return true;
      }
    }
    log.info("no defined bytes cahced for {} in {}", c.getName(), MiscUtil.identityToString(c.getClassLoader()));
    return false;
  }

  /**
   * Maps the boot loader (null) to the lock object so it gets its own entry.
   */
  private static Object keyOf(ClassLoader loader)
  {
    return loader == null ? lock : loader;
  }

  /**
   * Records whatever id BytecodeCache returns, including -1 when the store could not be opened.
   */
  static void storeBytes(ClassLoader loader, String className, byte[] bytes) {
    putCachedSize(BytecodeCache.put(bytes), loader, className);
  }
}
