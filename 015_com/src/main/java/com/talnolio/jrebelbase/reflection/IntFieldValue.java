/*
 * Lets an int field widen on read to long, float and double, and accept byte, short, char and int
 * writes, each boxed as Integer. A float read can lose precision: 16777217 reads as 16777216.0f.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class IntFieldValue extends FieldValue<Integer> {

  IntFieldValue(Field field) {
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
  int readInt(ValueSupplier source) {
    return read(source).intValue();
  }

  @Override
  long readLong(ValueSupplier source) {
    return read(source).longValue();
  }

  @Override
  Object boxByte(byte value) {
    return Integer.valueOf(value);
  }

  @Override
  Object boxChar(char value) {
    return Integer.valueOf(value);
  }

  @Override
  Object boxInt(int value) {
    return Integer.valueOf(value);
  }

  @Override
  Object boxShort(short value) {
    return Integer.valueOf(value);
  }

  @Override
  boolean isPrimitive() {
    return true;
  }

  @Override
  boolean isCompatible(Object value) {
    // Long, Float and Double are rejected, because they would narrow into int.
    return value != null && (value instanceof Byte || value instanceof Character || value instanceof Integer || value instanceof Short);
  }
}
