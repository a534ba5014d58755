/*
 * Handles int fields. The value reads as an int, long, float or double. Stores take a byte, short,
 * char or int, each widened into an Integer, while long, float and double stores throw from the
 * base class.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class IntFieldHandler extends FieldTypeHandler<Integer> {
  IntFieldHandler(Field field) {
    super(field);
  }

  @Override
  float getFloat(ValueSupplier o) {
    // Widening to float can round, so 16777217 reads as 16777216.0f.
    return getObject(o).floatValue();
  }

  @Override
  double getDouble(ValueSupplier o) {
    return getObject(o).doubleValue();
  }

  @Override
  int getInt(ValueSupplier o) {
    return getObject(o).intValue();
  }

  @Override
  long getLong(ValueSupplier o) {
    return getObject(o).longValue();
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
    return value != null && (value instanceof Byte
        || value instanceof Character || value instanceof Integer
        || value instanceof Short);
  }
}
