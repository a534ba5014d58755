/*
 * Adapts a sun.reflect.FieldAccessor to FieldAccess2, mirroring the jdk.internal variant for the
 * older package. Each method hands its arguments unchanged to the wrapped accessor and returns
 * what it returns.
 */
package com.talnolio.jrebelbase.reflection.sun;

import com.talnolio.jrebelbase.reflection.FieldAccess2;

import sun.reflect.FieldAccessor;

public class SunFieldAccessor implements FieldAccess2 {

  /**
   * Fixed at construction. Exceptions thrown by it pass through every method unchanged.
   */
  private final FieldAccessor accessor;

  /**
   * There is no null check here. SunFieldAccessors.fieldFor and fieldForFactory create the
   * accessor passed in.
   */
  public SunFieldAccessor(FieldAccessor fa) {
    accessor = fa;
  }

  /**
   * Boxed read. The typed getters that follow return primitives without this boxing.
   */
  @Override
  public Object get(Object obj) throws IllegalArgumentException {
    return accessor.get(obj);
  }

  @Override
  public boolean getBoolean(Object obj) throws IllegalArgumentException {
    return accessor.getBoolean(obj);
  }

  @Override
  public byte getByte(Object obj) throws IllegalArgumentException {
    return accessor.getByte(obj);
  }

  @Override
  public char getChar(Object obj) throws IllegalArgumentException {
    return accessor.getChar(obj);
  }

  @Override
  public double getDouble(Object obj) throws IllegalArgumentException {
    return accessor.getDouble(obj);
  }

  @Override
  public float getFloat(Object obj) throws IllegalArgumentException {
    return accessor.getFloat(obj);
  }

  @Override
  public int getInt(Object obj) throws IllegalArgumentException {
    return accessor.getInt(obj);
  }

  @Override
  public long getLong(Object obj) throws IllegalArgumentException {
    return accessor.getLong(obj);
  }

  @Override
  public short getShort(Object obj) throws IllegalArgumentException {
    return accessor.getShort(obj);
  }

  /**
   * Boxed write. Both checked and unchecked failures of the wrapped accessor reach the caller.
   */
  @Override
  public void set(Object obj, Object val) throws IllegalArgumentException, IllegalAccessException {
    accessor.set(obj, val);
  }

  /**
   * Typed setters such as this one let a primitive reach the accessor without first boxing it into
   * an Object.
   */
  @Override
  public void setBoolean(Object obj, boolean val) throws IllegalArgumentException, IllegalAccessException {
    accessor.setBoolean(obj, val);
  }

  @Override
  public void setByte(Object obj, byte val) throws IllegalArgumentException, IllegalAccessException {
    accessor.setByte(obj, val);
  }

  @Override
  public void setChar(Object obj, char val) throws IllegalArgumentException, IllegalAccessException {
    accessor.setChar(obj, val);
  }

  @Override
  public void setDouble(Object obj, double val) throws IllegalArgumentException, IllegalAccessException {
    accessor.setDouble(obj, val);
  }

  @Override
  public void setFloat(Object obj, float val) throws IllegalArgumentException, IllegalAccessException {
    accessor.setFloat(obj, val);
  }

  @Override
  public void setInt(Object obj, int val) throws IllegalArgumentException, IllegalAccessException {
    accessor.setInt(obj, val);
  }

  @Override
  public void setLong(Object obj, long val) throws IllegalArgumentException, IllegalAccessException {
    accessor.setLong(obj, val);
  }

  @Override
  public void setShort(Object obj, short val) throws IllegalArgumentException, IllegalAccessException {
    accessor.setShort(obj, val);
  }
}
