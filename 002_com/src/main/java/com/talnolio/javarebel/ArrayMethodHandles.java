/*
 * Holds method handles for ArrayHook.bindHandle, resolved once at class initialization. Seven
 * point at ArrayForwarder statics and carry the same types that bindHandle compares against or
 * adapts to. One points at ObjectHashes, and one is a bound Object[] instance test. Resolution
 * goes through MethodHandleSupport, so a missing or inaccessible helper fails initialization with
 * an IllegalStateException.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

class ArrayMethodHandles extends MethodHandleSupport {
  static final MethodHandle ARRAYCOPY_HANDLE = findStaticHandle(com.talnolio.jrebelbase.facade.ArrayForwarder.class, "arraycopy", MethodType.methodType(void.class, Object.class, Integer.TYPE, Object.class, Integer.TYPE, Integer.TYPE));
  static final MethodHandle ARRAY_SET_HANDLE = findStaticHandle(com.talnolio.jrebelbase.facade.ArrayForwarder.class, "arraySet", MethodType.methodType(void.class, Object.class, Integer.TYPE, Object.class));
  static final MethodHandle ARRAY_GET_HANDLE = findStaticHandle(com.talnolio.jrebelbase.facade.ArrayForwarder.class, "arrayGet", MethodType.methodType(Object.class, Object.class, Integer.TYPE));
  static final MethodHandle ARRAY_LENGTH_HANDLE = findStaticHandle(com.talnolio.jrebelbase.facade.ArrayForwarder.class, "getLength", MethodType.methodType(Integer.TYPE, Object.class));
  static final MethodHandle COPY_OF_HANDLE = findStaticHandle(com.talnolio.jrebelbase.facade.ArrayForwarder.class, "copyOf", MethodType.methodType(Object[].class, Object[].class, Integer.TYPE, Class.class));
  static final MethodHandle COPY_OF_RANGE_HANDLE = findStaticHandle(com.talnolio.jrebelbase.facade.ArrayForwarder.class, "copyOfRange", MethodType.methodType(Object[].class, Object[].class, Integer.TYPE, Integer.TYPE, Class.class));
  static final MethodHandle CLONE_ARRAY_HANDLE = findStaticHandle(com.talnolio.jrebelbase.facade.ArrayForwarder.class, "cloneArray", MethodType.methodType(Object.class, Object.class));
  /**
   * Takes the receiver first and its already computed hash second; ArrayHook reorders arguments
   * with permuteArguments to feed this order.
   */
  static final MethodHandle ARRAY_HASH_CODE_HANDLE = findStaticHandle(com.talnolio.jrebelbase.facade.ObjectHashes.class, "getArrayHashCode", MethodType.methodType(Integer.TYPE, Object.class, Integer.TYPE));

  /**
   * Binding Object[].class as the receiver leaves type (Object)boolean. The test is true for any
   * reference-element array, such as String[], and false for null and for primitive arrays.
   */
  static final MethodHandle IS_ARRAY_INSTANCE_HANDLE = findVirtualHandle(Class.class, "isInstance", MethodType.methodType(Boolean.TYPE, Object.class)).bindTo(Object[].class);
}
