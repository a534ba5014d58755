package com.talnolio.javarebel;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Common arrays of zero length.
 */
public final class EmptyArrays
{
  /**
   * A zero-length array has no elements to modify, so one instance can be shared by all callers.
   */
  private EmptyArrays() {
    // avoid instantiation
  }

  /** Empty boolean array. */
  public static final boolean[] EMPTY_BOOLEAN = {};
  /** Empty byte array. */
  public static final byte[] EMPTY_BYTE = {};
  /** Empty char array. */
  public static final char[] EMPTY_CHAR = {};
  /** Empty double array. */
  public static final double[] EMPTY_DOUBLE = {};
  /** Empty int array. */
  public static final int[] EMPTY_INT = {};
  /** Empty Class array. */
  public static final Class<?>[] EMPTY_CLASS = {};
  /** Empty Object array. */
  public static final Object[] EMPTY_OBJECT = {};
  /** Empty String array. */
  public static final String[] EMPTY_STRING = {};
  /** Empty Throwable array. */
  public static final Throwable[] EMPTY_THROWABLE = {};
  /** Empty StackTraceElement array. */
  public static final StackTraceElement[] EMPTY_STACK_TRACE_ELEMENT = {};
  /** Empty Type array. */
  public static final Type[] EMPTY_TYPE = {};
  /** Empty TypeVariable array. */
  public static final TypeVariable[] EMPTY_TYPE_VARIABLE = {};
}
