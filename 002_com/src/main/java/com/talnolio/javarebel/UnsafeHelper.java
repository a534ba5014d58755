package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

/**
 * Static access to the VM's Unsafe through UnsafeAccessor. initialize() runs at agent start;
 * a call before it initializes on first use. When Unsafe cannot be reached, isAvailable() is
 * false and the other operations throw IllegalStateException.
 */
public final class UnsafeHelper {

  private static volatile UnsafeOperations ops;
  private static volatile Throwable failure;

  private UnsafeHelper() {}

  public static synchronized void initialize() {
    if (ops != null || failure != null) {
      return;
    }
    try {
      ops = new UnsafeAccessor();
    } catch (Throwable t) {
      failure = t;
    }
  }

  private static UnsafeOperations ops() {
    if (ops == null) {
      initialize();
      if (ops == null) {
        throw new IllegalStateException("Unsafe is not available", failure);
      }
    }
    return ops;
  }

  public static boolean isAvailable() {
    if (ops == null) {
      initialize();
    }
    return ops != null && ops.isAvailable();
  }

  public static boolean isInitialized(Class<?> clazz) {
    return ops().isInitialized(clazz);
  }

  public static void ensureInitialized(Class<?> clazz) {
    ops().ensureInitialized(clazz);
  }

  public static Object allocateInstance(Class<?> type) throws InstantiationException {
    return ops().allocateInstance(type);
  }

  public static Class<?> defineClass(String name, byte[] b, int off, int len, ClassLoader loader, ProtectionDomain protectionDomain) {
    return ops().defineClass(name, b, off, len, loader, protectionDomain);
  }

  public static long staticFieldOffset(Field field) {
    return ops().staticFieldOffset(field);
  }

  public static boolean compareAndSwapObject(Object target, long offset, Object expected, Object value) {
    return ops().compareAndSwapObject(target, offset, expected, value);
  }

  public static void putObject(Object target, long offset, Object value) {
    ops().putObject(target, offset, value);
  }

  public static long pageSize() {
    return ops().pageSize();
  }

  public static int addressSize() {
    return ops().addressSize();
  }
}
