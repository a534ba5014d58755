/*
 * Caches, per connection class, the reflected declared field named "file", so that the reflective
 * lookup normally happens once per class.
 */
package org.zeroturnaround.javarebel.jboss;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

class VirtualFileURLConnectionFieldCache {

  static ConcurrentHashMap<Class<?>, VirtualFileURLConnectionFieldCache> cache = new ConcurrentHashMap<Class<?>, VirtualFileURLConnectionFieldCache>();
  public final Field file;

  private VirtualFileURLConnectionFieldCache(Class<?> connectionClass) {
    file = ReflectionUtil.getDeclaredField(connectionClass, "file");
  }

  public static VirtualFileURLConnectionFieldCache getInstance(Class<?> connectionClass) {
    VirtualFileURLConnectionFieldCache instance = cache.get(connectionClass);
    // On a miss, two threads may both build an instance. putIfAbsent keeps the first one stored,
    // but each caller returns the instance it built, and both hold the same field.
    if (instance == null) {
      instance = new VirtualFileURLConnectionFieldCache(connectionClass);
      cache.putIfAbsent(connectionClass, instance);
    }
    return instance;
  }
}
