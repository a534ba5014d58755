/*
 * Adapts one reflected field to the sun.reflect.FieldAccessor interface by sending every typed
 * getter to the abstract getValue hook and every typed setter to the abstract setValue hook, which
 * subclasses implement. Primitive getters other than getBoolean fetch the value as an object and
 * then unbox and widen it through a converter chosen from the field's declared type. Setters box
 * the primitive argument and pass its primitive class along, so the subclass knows which type the
 * caller used. The field reference is protected and reassignable, so subclasses can point the
 * accessor at a field on another class.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

import sun.reflect.FieldAccessor;

abstract class AbstractFieldAccessor implements FieldAccessor {
  /**
   * Subclasses may replace this with a field of the same name on another class, so read it fresh
   * on each access rather than caching it.
   */
  protected Field field;

  public AbstractFieldAccessor(Field f) {
    field = f;
  }

  protected abstract Object getValue(Object target) throws IllegalArgumentException;

  /**
   * The class argument is the field's declared type when the call comes from set; it is the
   * caller's primitive class for typed setters. For example, setInt passes Integer.TYPE together
   * with an Integer box.
   */
  protected abstract void setValue(Object target, Class<?> c, Object value) throws IllegalArgumentException, IllegalAccessException;

  @Override
  public final Object get(Object target) throws IllegalArgumentException {
    return getValue(target);
  }

  public final boolean getBoolean(Object target) throws IllegalArgumentException {
    // Cast directly with no converter, so a non-Boolean value raises ClassCastException and a null
    // raises NullPointerException on unboxing.
    return ((Boolean) getValue(target)).booleanValue();
  }

  public final byte getByte(Object target) throws IllegalArgumentException {
    // The converter is chosen per call from the field type. For a short field, ShortFieldConverter
    // does not override asByte, so this throws IllegalArgumentException.
    return getConverter().asByte(getValue(target));
  }

  public final char getChar(Object target) throws IllegalArgumentException {
    return getConverter().asChar(getValue(target));
  }

  public final short getShort(Object target) throws IllegalArgumentException {
    return getConverter().asShort(getValue(target));
  }

  public final int getInt(Object target) throws IllegalArgumentException {
    return getConverter().asInt(getValue(target));
  }

  public final long getLong(Object target) throws IllegalArgumentException {
    return getConverter().asLong(getValue(target));
  }

  public final float getFloat(Object target) throws IllegalArgumentException {
    return getConverter().asFloat(getValue(target));
  }

  public final double getDouble(Object target) throws IllegalArgumentException {
    return getConverter().asDouble(getValue(target));
  }

  @Override
  public final void set(Object target, Object value) throws IllegalArgumentException, IllegalAccessException {
    // Passing the field's own type tells the subclass that no primitive narrowing was requested by
    // the caller.
    setValue(target, field.getType(), value);
  }

  @Override
  public final void setBoolean(Object target, boolean value) throws IllegalArgumentException, IllegalAccessException {
    setValue(target, Boolean.TYPE, Boolean.valueOf(value));
  }

  public final void setByte(Object target, byte value) throws IllegalArgumentException, IllegalAccessException {
    setValue(target, Byte.TYPE, Byte.valueOf(value));
  }

  public final void setChar(Object target, char value) throws IllegalArgumentException, IllegalAccessException {
    setValue(target, Character.TYPE, Character.valueOf(value));
  }

  public final void setShort(Object target, short value) throws IllegalArgumentException, IllegalAccessException {
    setValue(target, Short.TYPE, Short.valueOf(value));
  }

  public final void setInt(Object target, int value) throws IllegalArgumentException, IllegalAccessException {
    setValue(target, Integer.TYPE, Integer.valueOf(value));
  }

  public final void setLong(Object target, long value) throws IllegalArgumentException, IllegalAccessException {
    setValue(target, Long.TYPE, Long.valueOf(value));
  }

  public final void setFloat(Object target, float value) throws IllegalArgumentException, IllegalAccessException {
    setValue(target, Float.TYPE, Float.valueOf(value));
  }

  public final void setDouble(Object target, double value) throws IllegalArgumentException, IllegalAccessException {
    setValue(target, Double.TYPE, Double.valueOf(value));
  }

  /**
   * A new converter is built on each call. Boolean and reference fields have no converter and hit
   * the IllegalStateException. Example: for an int field, getLong gets an IntFieldConverter, casts
   * the value to Integer, unboxes it and widens it to long.
   */
  private FieldConverter<?> getConverter() {
    Class<?> c = field.getType();
    if (c == Byte.TYPE)
      return new ByteFieldConverter(field);
    if (c == Character.TYPE)
      return new CharFieldConverter(field);
    if (c == Double.TYPE)
      return new DoubleFieldConverter(field);
    if (c == Float.TYPE)
      return new FloatFieldConverter(field);
    if (c == Integer.TYPE)
      return new IntFieldConverter(field);
    if (c == Long.TYPE)
      return new LongFieldConverter(field);
    if (c == Short.TYPE)
      return new ShortFieldConverter(field);
    else
      throw new IllegalStateException("no converter for " + c);
  }

}
