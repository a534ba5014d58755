/*
 * Lets a short field read as short or widen to int, long, float and double, and accept byte or
 * short writes boxed as Short. Char is excluded both ways, because char and short do not widen
 * into each other.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class ShortFieldValue extends FieldValue<Short> {

  ShortFieldValue(Field field) {
    super(field);
  }

  @Override
  double readDouble(ValueSupplier source) {
    return read(source).doubleValue();
  }

  @Override
  float readFloat(ValueSupplier source) {
    return read(source).floatValue();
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
  short readShort(ValueSupplier source) {
    return read(source).shortValue();
  }

  @Override
  Object boxByte(byte value) {
    // A byte keeps its sign when widened, so -5 becomes Short -5.
    return Short.valueOf(value);
  }

  @Override
  Object boxShort(short value) {
    return Short.valueOf(value);
  }

  @Override
  boolean isPrimitive() {
    return true;
  }

  @Override
  boolean isCompatible(Object value) {
    return value != null && (value instanceof Byte || value instanceof Short);
  }

}
