/*
 * Implements the JDK's internal FieldAccessor interface on top of two hooks, readValue and
 * writeValue, that subclasses supply. Every getter reads the raw value once through readValue;
 * getBoolean unboxes it directly, while the numeric and char getters pass it to a converter chosen
 * by the field's declared type. Every setter funnels into writeValue together with the class of
 * the value being written, so subclasses see both the value and its source type. The field given
 * at construction decides which converter is used.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

import jdk.internal.reflect.FieldAccessor;

/**
 * Abstract base class for field accessors.
 */
abstract class FieldAccessorBase implements FieldAccessor {

  /**
   * Field whose declared type selects the converter on each numeric read and is passed as the type
   * by set.
   */
  protected Field field;

  public FieldAccessorBase(Field field) {
    this.field = field;
  }

  protected abstract Object readValue(Object target) throws IllegalArgumentException;

  /**
   * The type argument is the field's own type for set and the primitive class of the argument for
   * the typed setters, e.g. Integer.TYPE for setInt.
   */
  protected abstract void writeValue(Object target, Class<?> type, Object value) throws IllegalArgumentException, IllegalAccessException;

  @Override
  public final Object get(Object target) throws IllegalArgumentException {
    return readValue(target);
  }

  public final boolean getBoolean(Object target) throws IllegalArgumentException {
    // Bypasses the converter, so the value from readValue has to be a Boolean for the unboxing
    // cast to succeed.
    return (Boolean) readValue(target);
  }

  public final byte getByte(Object target) throws IllegalArgumentException {
    // A new converter is built on every call; for a byte field getByte returns the unboxed byte,
    // while getChar on it reaches the base converter and throws IllegalArgumentException.
    return converter().asByte(readValue(target));
  }

  public final char getChar(Object target) throws IllegalArgumentException {
    return converter().asChar(readValue(target));
  }

  public final short getShort(Object target) throws IllegalArgumentException {
    return converter().asShort(readValue(target));
  }

  public final int getInt(Object target) throws IllegalArgumentException {
    return converter().asInt(readValue(target));
  }

  public final long getLong(Object target) throws IllegalArgumentException {
    return converter().asLong(readValue(target));
  }

  public final float getFloat(Object target) throws IllegalArgumentException {
    return converter().asFloat(readValue(target));
  }

  public final double getDouble(Object target) throws IllegalArgumentException {
    return converter().asDouble(readValue(target));
  }

  @Override
  public final void set(Object target, Object value) throws IllegalArgumentException, IllegalAccessException {
    writeValue(target, field.getType(), value);
  }

  @Override
  public final void setBoolean(Object target, boolean b) throws IllegalArgumentException, IllegalAccessException {
    writeValue(target, Boolean.TYPE, b);
  }

  public final void setByte(Object target, byte b) throws IllegalArgumentException, IllegalAccessException {
    writeValue(target, Byte.TYPE, b);
  }

  public final void setChar(Object target, char c) throws IllegalArgumentException, IllegalAccessException {
    writeValue(target, Character.TYPE, c);
  }

  public final void setShort(Object target, short s) throws IllegalArgumentException, IllegalAccessException {
    writeValue(target, Short.TYPE, s);
  }

  public final void setInt(Object target, int i) throws IllegalArgumentException, IllegalAccessException {
    writeValue(target, Integer.TYPE, i);
  }

  public final void setLong(Object target, long l) throws IllegalArgumentException, IllegalAccessException {
    writeValue(target, Long.TYPE, l);
  }

  public final void setFloat(Object target, float f) throws IllegalArgumentException, IllegalAccessException {
    writeValue(target, Float.TYPE, f);
  }

  public final void setDouble(Object target, double d) throws IllegalArgumentException, IllegalAccessException {
    writeValue(target, Double.TYPE, d);
  }

  /**
   * Creates a new converter for {@link #field}.
   */
  private FieldValueConverter<?> converter() {
    // Dispatches on the field's declared primitive type; boolean and all reference types fall
    // through to IllegalStateException, so the numeric and char getters on such a field throw.
    Class<?> type = field.getType();
    
    if (type == byte.class) {
      return new ByteFieldConverter(field);
    } else if (type == char.class) {
      return new CharacterFieldAccessor(field);
    } else if (type == double.class) {
      return new DoubleFieldAccessor(field);
    } else if (type == float.class) {
      return new FloatFieldAccessor(field);
    } else if (type == int.class) {
      return new IntegerFieldAccessor(field);
    } else if (type == long.class) {
      return new LongFieldAccessor(field);
    } else if (type == short.class) {
      return new ShortFieldAccessor(field);
    } else {
      throw new IllegalStateException("no converter for " + type);
    }
  }
}
