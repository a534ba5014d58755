/*
 * Handles float fields. Reads succeed as a float or widened to a double. Stores accept a char or
 * any numeric primitive except double, converting it to a Float.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class FloatFieldHandler extends FieldTypeHandler<Float> {
  FloatFieldHandler(Field field) {
    super(field);
  }

  @Override
  float getFloat(ValueSupplier o) {
    return getObject(o).floatValue();
  }

  @Override
  double getDouble(ValueSupplier o) {
    return getObject(o).doubleValue();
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
    // Long to float can round, since a float holds 24 significant bits: 16777217L becomes
    // 16777216.0f.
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
    // Double is excluded because double to float is not a widening conversion. Null and Boolean
    // fail as well.
    return value != null && (value instanceof Byte
        || value instanceof Character || value instanceof Float
        || value instanceof Integer || value instanceof Long
        || value instanceof Short);
  }
}
