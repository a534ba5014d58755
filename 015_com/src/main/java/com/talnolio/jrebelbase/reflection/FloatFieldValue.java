/*
 * Lets a float field read as float or double, and accept byte, short, char, int, long and float
 * writes boxed as Float. Among the numeric wrappers only Double is refused, since double narrows
 * to float. Widening can round: boxLong(16777217L) yields 1.6777216E7.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class FloatFieldValue extends FieldValue<Float> {

  FloatFieldValue(Field field) {
    super(field);
  }

  @Override
  float readFloat(ValueSupplier source) {
    return read(source).floatValue();
  }

  /**
   * Float to double is exact, so this read never alters the stored value.
   */
  @Override
  double readDouble(ValueSupplier source) {
    return read(source).doubleValue();
  }

  @Override
  Object boxByte(byte value) {
    return Float.valueOf(value);
  }

  @Override
  Object boxChar(char value) {
    return Float.valueOf(value);
  }

  @Override
  Object boxFloat(float value) {
    return Float.valueOf(value);
  }

  @Override
  Object boxInt(int value) {
    return Float.valueOf(value);
  }

  @Override
  Object boxLong(long value) {
    return Float.valueOf(value);
  }

  @Override
  Object boxShort(short value) {
    return Float.valueOf(value);
  }

  @Override
  boolean isPrimitive() {
    return true;
  }

  @Override
  boolean isCompatible(Object value) {
    return value != null &&
        (value instanceof Byte ||
            value instanceof Character ||
            value instanceof Float ||
            value instanceof Integer ||
            value instanceof Long ||
            value instanceof Short);
  }
}
