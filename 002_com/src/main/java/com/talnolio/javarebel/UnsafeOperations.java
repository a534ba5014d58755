package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

/**
 * The low-level VM operations the agent needs (see UnsafeAccessor, reached through UnsafeHelper).
 */
public interface UnsafeOperations {

  Object allocateInstance(Class<?> type) throws InstantiationException;

  void ensureInitialized(Class<?> clazz);

  boolean isAvailable();

  boolean isInitialized(Class<?> clazz);

  Class<?> defineAnonymousClass(Class<?> hostClass, byte[] data, Object[] cpPatches);

  Class<?> defineClass(String name, byte[] b, int off, int len, ClassLoader loader, ProtectionDomain protectionDomain);

  long fieldOffset(Field field);

  Object staticFieldBase(Field field);

  long staticFieldOffset(Field field);

  boolean compareAndSwapObject(Object target, long fieldOffset, Object expected, Object value);

  long pageSize();

  int addressSize();

  Object getObject(Object target, long offset);

  void putObject(Object target, long offset, Object value);

  int getInt(Object target, long offset);

  void putInt(Object target, long offset, int value);

  boolean getBoolean(Object target, long offset);

  void putBoolean(Object target, long offset, boolean value);

  byte getByte(Object target, long offset);

  void putByte(Object target, long offset, byte value);

  short getShort(Object target, long offset);

  void putShort(Object target, long offset, short value);

  char getChar(Object target, long offset);

  void putChar(Object target, long offset, char value);

  long getLong(Object target, long offset);

  void putLong(Object target, long offset, long value);

  float getFloat(Object target, long offset);

  void putFloat(Object target, long offset, float value);

  double getDouble(Object target, long offset);

  void putDouble(Object target, long offset, double value);
}
