/*
 * Keeps generated class bytes for each class loader, keyed by class name, so a class can later be
 * defined in its loader or its bytes read back. store creates a loader's cache on first use and
 * adds to the MemoryStats counters. loadClass and getClassBytes strip any version suffix from the
 * name before the lookup, and return null when the loader has no cache or the name is unknown.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ClassDefiner;
import com.talnolio.javarebel.IdentityWeakMap;
import com.talnolio.javarebel.MemoryStats;
import com.talnolio.javarebel.WeakLoaderMap;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

public class ClassBytesCache {

  private static final Map<ClassLoader, ClassBytesCache> loaderCaches =
      Collections.synchronizedMap(new WeakLoaderMap<>());

  /**
   * The loader is held only weakly, so defining fails with null once the loader has been
   * collected.
   */
  private final WeakReference<ClassLoader> loaderRef;
  private final Map<String, byte[]> bytesByName = Collections.<String, byte[]>synchronizedMap(
      new IdentityWeakMap<String, byte[]>());

  private ClassBytesCache(ClassLoader cl) {
    this.loaderRef = new WeakReference<ClassLoader>(cl);
  }

  public static void store(ClassLoader cl, String name, byte[] bytes) {
    // Lookup and creation happen under one lock, so two threads storing for a new loader share one
    // cache.
    synchronized (loaderCaches) {
      ClassBytesCache cbc = loaderCaches.get(cl);
      if (cbc == null) {
        cbc = new ClassBytesCache(cl);
        loaderCaches.put(cl, cbc);
      }
      cbc.storeBytes(name, bytes);
    }
  }

  private void storeBytes(String name, byte[] bytes) {
    MemoryStats.cachedGeneratedClasses++;
    MemoryStats.cachedGeneratedClassUse += bytes.length;
    bytesByName.put(name, bytes);
  }

  public static Class<?> loadClass(ClassLoader cl, String name) {
    ClassBytesCache cbc = loaderCaches.get(cl);
    if (cbc == null) return null;
    return cbc.defineLoadedClass(name);
  }

  private Class<?> defineLoadedClass(String name) {
    // Dotted names are turned into slash form before lookup, for example "a.b.C" into "a/b/C".
    String slash = name.replace('.', '/');
    byte[] bytes = bytesByName.get(ModuleRegistry.stripVersionSuffix(slash));
    if (bytes == null) return null;
    ClassLoader cl = loaderRef.get();
    if (cl == null) return null;
    return ClassDefiner.defineClass(cl, name, bytes);
  }

  public static byte[] getClassBytes(ClassLoader cl, String name) {
    ClassBytesCache cbc = loaderCaches.get(cl);
    if (cbc == null) return null;
    return cbc.getBytesByName(name);
  }

  private byte[] getBytesByName(String name) {
    // Unlike defineLoadedClass, no dot-to-slash conversion is done here, so the name must already
    // match the stored form.
    return bytesByName.get(ModuleRegistry.stripVersionSuffix(name));
  }
}
