/*
 * Static hooks for runtime-level operations: reloaded flags, class metadata, member tags,
 * reflection accessors, loader stores, method-handle originals, hidden classes and enum ordinals.
 * Every method here has a fixed body. Queries return false, null, 0 or -1, ensureInitialized
 * returns the class it was given, and the setters and flipReloaded do nothing. Callers therefore
 * have to accept those defaults, for example a null accessor from getMethodAccessor or a null
 * Lookup from defineHiddenClass.
 */
package com.talnolio.jrebelbase;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class VmAccess {
  public static void flipReloaded(Class<?> klass) {
  }
  public static boolean isReloaded(Class<?> klass) {
    // VersionedBase._jr$iCur depends on this, so with this body it reduces to the dummy check
    // alone.
    return false;
  }
  public static void registerMeta(Class<?> klass, com.talnolio.jrebelbase.meta.ClassMeta clsmeta) {
  }
  public static com.talnolio.jrebelbase.meta.ClassMeta getMeta(Class<?> klass) {
    return null;
  }
  public static void setUnsafeSystemClassMaxOffset(Class<?> lastSystemClass, long maxOffset) {
  }
  public static long getUnsafeSystemClassMaxOffset(Class<?> lastSystemClass) {
    // -1 here is the answer for no recorded offset.
    return -1;
  }
  public static int getRebelMember(Field f) {
    return 0;
  }
  public static void setRebelMember(Field f, int value) {
  }
  public static int getRebelMember(Method m) {
    return 0;
  }
  public static void setRebelMember(Method m, int value) {
  }
  public static int getRawModifiers(Method m) {
    return 0;
  }
  public static void setClassLoaderStore(ClassLoader cl, Object store) {
  }
  public static Object getClassLoaderStore(ClassLoader cl) {
    return null;
  }
  public static MethodAccessor2 getMethodAccessor(Method m) {
    return null;
  }
  public static Instantiator getConstructorAccessor(Constructor<?> c) {
    return null;
  }
  public static Class<?> findLoadedClass(ClassLoader cl, String name) {
    return null;
  }
  public static MethodHandle getOriginal(MethodHandle methodHandle) {
    return null;
  }
  public static void setOriginal(MethodHandle methodHandle, MethodHandle original) {
  }
  public static MethodHandles.Lookup defineHiddenClass(MethodHandles.Lookup lookup, byte[] bytecode, boolean initialize, Enum<?>[] o) throws IllegalAccessException {
    return null;
  }
  public static Class<?> ensureInitialized(MethodHandles.Lookup lookup, Class<?> klass) throws IllegalAccessException {
    // The class passes through unchanged and no initialization is triggered.
    return klass;
  }
  public static boolean isHidden(Class<?> clazz) {
    return false;
  }
  public static void setEnumOrdinal(Enum<?> enumConstant, int ordinal) {
  }
}
