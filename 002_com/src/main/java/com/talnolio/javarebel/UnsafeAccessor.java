package com.talnolio.javarebel;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.security.ProtectionDomain;

import com.talnolio.jrebelbase.facade.UnsafeFacade;
import jdk.internal.misc.Unsafe;

/**
 * Delegates UnsafeOperations to jdk.internal.misc.Unsafe. Every typed field read and write goes
 * through the volatile variant.
 */
public class UnsafeAccessor implements UnsafeOperations {

  private final Unsafe unsafe;
  /**
   * Probed once per instance, so each call can choose between the Reference-named and Object-named
   * method without reflection at call time.
   */
  private final boolean hasReferenceCas = hasUnsafeMethod("compareAndSetReference", Object.class, long.class, Object.class, Object.class);
  private final boolean hasPutReferenceVolatile = hasUnsafeMethod("putReferenceVolatile", Object.class, long.class, Object.class);
  private final boolean hasGetReferenceVolatile = hasUnsafeMethod("getReferenceVolatile", Object.class, long.class);

  UnsafeAccessor() throws NoSuchFieldException, IllegalAccessException {
    // Prefer the instance the facade already holds. Otherwise read the static theUnsafe field
    // reflectively, which needs setAccessible to succeed.
    if (UnsafeFacade.getUnsafe() instanceof Unsafe) {
      unsafe = (Unsafe) UnsafeFacade.getUnsafe();
    } else {
      Field f = Unsafe.class.getDeclaredField("theUnsafe");
      f.setAccessible(true);
      unsafe = (Unsafe) f.get(null);
    }
  }

  private boolean hasUnsafeMethod(String name, Class<?>... parameterTypes) {
    return SecureReflection.hasMethod(Unsafe.class, name, parameterTypes);
  }

  @Override
  public Object allocateInstance(Class<?> type) throws InstantiationException {
    return unsafe.allocateInstance(type);
  }

  @Override
  public void ensureInitialized(Class<?> clazz) {
    unsafe.ensureClassInitialized(clazz);
  }

  @Override
  public boolean isAvailable() {
    return true;
  }

  @Override
  public boolean isInitialized(Class<?> clazz) {
    return !unsafe.shouldBeInitialized(clazz);
  }

  @Override
  public Class<?> defineAnonymousClass(Class<?> hostClass, byte[] data, Object[] cpPatches) {
    // Looked up at run time: the method is gone from the VMs that this agent is built on (17+).
    try {
      return (Class<?>) MethodHandles.lookup()
          .findVirtual(Unsafe.class, "defineAnonymousClass", MethodType.methodType(Class.class, Class.class, byte[].class, Object[].class))
          .invoke(unsafe, hostClass, data, cpPatches);
    } catch (Throwable e) {
      throw new UnsupportedOperationException("Unsafe.defineAnonymousClass(..) not found", e);
    }
  }

  @Override
  public Class<?> defineClass(String name, byte[] b, int off, int len, ClassLoader loader, ProtectionDomain protectionDomain) {
    return unsafe.defineClass(name, b, off, len, loader, protectionDomain);
  }

  @Override
  public long fieldOffset(Field field) {
    return unsafe.objectFieldOffset(field);
  }

  @Override
  public Object staticFieldBase(Field field) {
    return unsafe.staticFieldBase(field);
  }

  @Override
  public long staticFieldOffset(Field field) {
    return unsafe.objectFieldOffset(field);
  }

  @Override
  public boolean compareAndSwapObject(Object target, long fieldOffset, Object expected, Object value) {
    // Only the branch whose method exists on the running JDK is executed, so the other call site
    // is never linked.
    if (hasReferenceCas)
      return unsafe.compareAndSetReference(target, fieldOffset, expected, value);
    return unsafe.compareAndSetObject(target, fieldOffset, expected, value);
  }

  @Override
  public long pageSize() {
    try {
      return unsafe.arrayBaseOffset(Object[].class);
    } catch (NoSuchMethodError e) {
      // the direct call could not be linked, look the method up through a method handle instead
      try {
        // The (int) cast fixes the call-site return type to the handle's int return type.
        return (int) MethodHandles.lookup()
            .findVirtual(Unsafe.class, "arrayBaseOffset", MethodType.methodType(int.class, Class.class))
            .invoke(unsafe, Object[].class);
      } catch (Throwable e2) {
        // Any failure of the fallback, including a missing method, surfaces as an Error rather
        // than a returned value.
        throw new Error("Unsafe.arrayBaseOffset(..) not found", e2);
      }
    }
  }

  @Override
  public int addressSize() {
    return unsafe.arrayIndexScale(Object[].class);
  }

  @Override
  public Object getObject(Object target, long offset) {
    // Both names denote the same volatile read. Which one exists depends on the JDK, hence the
    // probe.
    if (hasGetReferenceVolatile){
      return unsafe.getReferenceVolatile(target, offset);
    } else {
      return unsafe.getObjectVolatile(target, offset);
    }
  }

  @Override
  public void putObject(Object target, long offset, Object value) {
    // Same choice as in getObject, for the volatile write.
    if (hasPutReferenceVolatile){
      unsafe.putReferenceVolatile(target, offset, value);
    }else{
      unsafe.putObjectVolatile(target, offset, value);
    }
  }

  @Override
  public int getInt(Object target, long offset) {
    return unsafe.getIntVolatile(target, offset);
  }

  @Override
  public void putInt(Object target, long offset, int value) {
    unsafe.putIntVolatile(target, offset, value);
  }

  @Override
  public boolean getBoolean(Object target, long offset) {
    return unsafe.getBooleanVolatile(target, offset);
  }

  @Override
  public void putBoolean(Object target, long offset, boolean value) {
    unsafe.putBooleanVolatile(target, offset, value);
  }

  @Override
  public byte getByte(Object target, long offset) {
    return unsafe.getByteVolatile(target, offset);
  }

  @Override
  public void putByte(Object target, long offset, byte value) {
    unsafe.putByteVolatile(target, offset, value);
  }

  @Override
  public short getShort(Object target, long offset) {
    return unsafe.getShortVolatile(target, offset);
  }

  @Override
  public void putShort(Object target, long offset, short value) {
    unsafe.putShortVolatile(target, offset, value);
  }

  @Override
  public char getChar(Object target, long offset) {
    return unsafe.getCharVolatile(target, offset);
  }

  @Override
  public void putChar(Object target, long offset, char value) {
    unsafe.putCharVolatile(target, offset, value);
  }

  @Override
  public long getLong(Object target, long offset) {
    return unsafe.getLongVolatile(target, offset);
  }

  @Override
  public void putLong(Object target, long offset, long value) {
    unsafe.putLongVolatile(target, offset, value);
  }

  @Override
  public float getFloat(Object target, long offset) {
    return unsafe.getFloatVolatile(target, offset);
  }

  @Override
  public void putFloat(Object target, long offset, float value) {
    unsafe.putFloatVolatile(target, offset, value);
  }

  @Override
  public double getDouble(Object target, long offset) {
    return unsafe.getDoubleVolatile(target, offset);
  }

  @Override
  public void putDouble(Object target, long offset, double value) {
    unsafe.putDoubleVolatile(target, offset, value);
  }
}
