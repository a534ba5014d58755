/*
 * Holds shared zero-length arrays, one for each primitive type and its wrapper plus Object, Class
 * and String. A zero-length array has no elements to change, so one instance can be handed to
 * every caller instead of allocating a new empty array each time.
 */
package com.talnolio.javarebel;

public class EmptyArrays {
  /**
   * Handy where a non-null empty result is wanted, such as a toArray target or a varargs-style
   * call with no arguments.
   */
  public static final Object[] EMPTY_OBJECTS = new Object[0];
  public static final Class[] EMPTY_CLASSES = new Class[0];
  public static final String[] EMPTY_STRINGS = new String[0];
  public static final long[] EMPTY_LONGS = new long[0];
  public static final Long[] EMPTY_LONG_OBJECTS = new Long[0];
  public static final int[] EMPTY_INTS = new int[0];
  public static final Integer[] EMPTY_INTEGER_OBJECTS = new Integer[0];
  public static final short[] EMPTY_SHORTS = new short[0];
  public static final Short[] EMPTY_SHORT_OBJECTS = new Short[0];
  public static final byte[] EMPTY_BYTES = new byte[0];
  public static final Byte[] EMPTY_BYTE_OBJECTS = new Byte[0];
  public static final double[] EMPTY_DOUBLES = new double[0];
  public static final Double[] EMPTY_DOUBLE_OBJECTS = new Double[0];
  public static final float[] EMPTY_FLOATS = new float[0];
  public static final Float[] EMPTY_FLOAT_OBJECTS = new Float[0];
  public static final boolean[] EMPTY_BOOLEANS = new boolean[0];
  public static final Boolean[] EMPTY_BOOLEAN_OBJECTS = new Boolean[0];
  public static final char[] EMPTY_CHARS = new char[0];
  public static final Character[] EMPTY_CHARACTER_OBJECTS = new Character[0];
}
