/*
 * Implements UnsafeAccess by delegating each call to a jdk.internal.misc.Unsafe instance. That
 * instance comes from UnsafeProvider when it already has this type, otherwise from Unsafe's
 * private static theUnsafe field read by reflection. Three flags, probed when the object is built,
 * choose between the Reference-named and Object-named forms of the compare-and-set and volatile
 * reference accessors, so the same code works whichever form Unsafe declares.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.security.ProtectionDomain;

import com.talnolio.jrebelbase.facade.UnsafeProvider;

import jdk.internal.misc.Unsafe;

public class UnsafeAccessor implements UnsafeAccess {

  private final Unsafe unsafe;
  /**
   * Field initializers run before the constructor body, so these flags are set before any method
   * can run; each is true only if Unsafe declares that exact signature.
   */
  private final boolean hasCompareAndSetReference =
      hasMethod("compareAndSetReference", Object.class, long.class, Object.class, Object.class);
  private final boolean hasPutReferenceVolatile =
      hasMethod("putReferenceVolatile", Object.class, long.class, Object.class);
  private final boolean hasGetReferenceVolatile =
      hasMethod("getReferenceVolatile", Object.class, long.class);

  /**
   * Throws NoSuchFieldException or IllegalAccessException if the fallback cannot read theUnsafe,
   * so no instance exists without an Unsafe.
   */
  UnsafeAccessor() throws NoSuchFieldException, IllegalAccessException {
    if (UnsafeProvider.getUnsafe() instanceof Unsafe) {
      unsafe = (Unsafe) UnsafeProvider.getUnsafe();
    } else {
      Field f = Unsafe.class.getDeclaredField("theUnsafe");
      f.setAccessible(true);
      unsafe = (Unsafe) f.get(null);
    }
  }

  private boolean hasMethod(String name, Class<?>... parameterTypes) {
    return ReflectionHelper.hasMethod(Unsafe.class, name, parameterTypes);
  }

  /**
   * Creates an object of cls without running any constructor, so its fields keep their default
   * values.
   */
  public Object allocateInstance(Class<?> cls) throws InstantiationException {
    return unsafe.allocateInstance(cls);
  }

  public void ensureInitialized(Class<?> cls) {
    unsafe.ensureClassInitialized(cls);
  }

  /**
   * Always true, because construction has already failed if no Unsafe could be obtained.
   */
  public boolean isAvailable() {
    return true;
  }

  /**
   * True while cls still needs static initialization, which ensureInitialized then triggers.
   */
  public boolean shouldInitialize(Class<?> cls) {
    return unsafe.shouldBeInitialized(cls);
  }

  public Class<?> defineAnonymousClass(final Class<?> root, final byte[] data, final Object[] patches) {
    return unsafe.defineAnonymousClass(root, data, patches);
  }

  public Class<?> defineClass(String name, byte[] b, int off, int len, ClassLoader loader, ProtectionDomain protectionDomain) {
    return unsafe.defineClass(name, b, off, len, loader, protectionDomain);
  }

  /**
   * Static fields are addressed by the pair staticFieldBase(f) and staticFieldOffset(f), passed as
   * o and offset to the accessors below.
   */
  public long staticFieldOffset(Field f) {
    return unsafe.staticFieldOffset(f);
  }

  public Object staticFieldBase(Field f) {
    return unsafe.staticFieldBase(f);
  }

  public long objectFieldOffset(Field f) {
    return unsafe.objectFieldOffset(f);
  }

  /**
   * Stores x only if the field currently holds expected, compared by reference; both branches
   * behave alike and differ only in method name.
   */
  public boolean compareAndSet(Object o, long offset, Object expected, Object x) {
    return hasCompareAndSetReference
        ? unsafe.compareAndSetReference(o, offset, expected, x) : unsafe.compareAndSetObject(o, offset, expected, x);
  }

  /**
   * An array element's offset is arrayBaseOffset plus index times arrayIndexScale; with base 16
   * and scale 4, element 3 lies at 28.
   */
  public int arrayBaseOffset(Class<?> arrayClass) {
    return unsafe.arrayBaseOffset(arrayClass);
  }

  public int arrayIndexScale(Class<?> arrayClass) {
    return unsafe.arrayIndexScale(arrayClass);
  }

  public Object getReferenceVolatile(Object o, long offset) {
    return hasGetReferenceVolatile ? unsafe.getReferenceVolatile(o, offset) : unsafe.getObjectVolatile(o, offset);
  }

  public void putReferenceVolatile(Object o, long offset, Object x) {
    if (hasPutReferenceVolatile) {
      unsafe.putReferenceVolatile(o, offset, x);
    } else {
      unsafe.putObjectVolatile(o, offset, x);
    }
  }

  /**
   * Unlike the reference accessors, the primitive ones below have no fallback and expect an offset
   * from the methods above for a field or element of matching type.
   */
  public int getIntVolatile(Object o, long offset) {
    return unsafe.getIntVolatile(o, offset);
  }

  public void putIntVolatile(Object o, long offset, int x) {
    unsafe.putIntVolatile(o, offset, x);
  }

  public boolean getBooleanVolatile(Object o, long offset) {
    return unsafe.getBooleanVolatile(o, offset);
  }

  public void putBooleanVolatile(Object o, long offset, boolean x) {
    unsafe.putBooleanVolatile(o, offset, x);
  }

  public byte getByteVolatile(Object o, long offset) {
    return unsafe.getByteVolatile(o, offset);
  }

  public void putByteVolatile(Object o, long offset, byte x) {
    unsafe.putByteVolatile(o, offset, x);
  }

  public short getShortVolatile(Object o, long offset) {
    return unsafe.getShortVolatile(o, offset);
  }

  public void putShortVolatile(Object o, long offset, short x) {
    unsafe.putShortVolatile(o, offset, x);
  }

  public char getCharVolatile(Object o, long offset) {
    return unsafe.getCharVolatile(o, offset);
  }

  public void putCharVolatile(Object o, long offset, char x) {
    unsafe.putCharVolatile(o, offset, x);
  }

  public long getLongVolatile(Object o, long offset) {
    return unsafe.getLongVolatile(o, offset);
  }

  public void putLongVolatile(Object o, long offset, long x) {
    unsafe.putLongVolatile(o, offset, x);
  }

  public float getFloatVolatile(Object o, long offset) {
    return unsafe.getFloatVolatile(o, offset);
  }

  public void putFloatVolatile(Object o, long offset, float x) {
    unsafe.putFloatVolatile(o, offset, x);
  }

  public double getDoubleVolatile(Object o, long offset) {
    return unsafe.getDoubleVolatile(o, offset);
  }

  public void putDoubleVolatile(Object o, long offset, double x) {
    unsafe.putDoubleVolatile(o, offset, x);
  }
}
