/*
 * Looks up the declared field named "file" once per URL connection class; VfsWrapper.wrap reads it
 * to get the VirtualFile behind a vfs URL.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * Caches the "file" field of JBoss VFS URL connection classes.
 */
class VirtualFileFields {
  static ConcurrentHashMap<Class<?>, VirtualFileFields> cache = new ConcurrentHashMap<Class<?>, VirtualFileFields>();

  public final Field fileField;

  private VirtualFileFields(Class<?> classOfVirtualFile) {
    fileField = ReflectionUtil.getDeclaredField(classOfVirtualFile, "file");
  }

  public static VirtualFileFields forClass(Class<?> connectionClass) {
    VirtualFileFields v = cache.get(connectionClass);
    if (v == null) {
      v = new VirtualFileFields(connectionClass);
      // Two threads may both build an entry; putIfAbsent keeps the first, and the other caller
      // returns its own equivalent copy.
      cache.putIfAbsent(connectionClass, v);
    }
    return v;
  }
}
