/*
 * Lets a long field read as long, float or double, and accept byte, short, char, int and long
 * writes boxed as Long. Float and double reads can round large values: 9007199254740993L reads as
 * the double 9007199254740992.0.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class LongFieldValue extends FieldValue<Long> {

  LongFieldValue(Field field) {
    super(field);
  }

  @Override
  float readFloat(ValueSupplier source) {
    return read(source).floatValue();
  }

  @Override
  double readDouble(ValueSupplier source) {
    return read(source).doubleValue();
  }

  @Override
  long readLong(ValueSupplier source) {
    return read(source).longValue();
  }

  @Override
  Object boxByte(byte value) {
    return Long.valueOf(value);
  }

  @Override
  Object boxChar(char value) {
    return Long.valueOf(value);
  }

  @Override
  Object boxInt(int value) {
    return Long.valueOf(value);
  }

  @Override
  Object boxLong(long value) {
    return Long.valueOf(value);
  }

  @Override
  Object boxShort(short value) {
    return Long.valueOf(value);
  }

  @Override
  boolean isPrimitive() {
    return true;
  }

  @Override
  boolean isCompatible(Object value) {
    // Float and Double values are refused, since they would narrow into long.
    return value != null &&
        (value instanceof Byte ||
            value instanceof Character ||
            value instanceof Integer ||
            value instanceof Long ||
            value instanceof Short);
  }
}
