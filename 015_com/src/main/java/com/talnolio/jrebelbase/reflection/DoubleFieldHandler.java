/*
 * Handles double fields. Reads succeed only as a double. Stores accept any numeric primitive or a
 * char and widen it into a Double, so boxInt(3) yields 3.0.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class DoubleFieldHandler extends FieldTypeHandler<Double> {
  DoubleFieldHandler(Field field) {
    super(field);
  }

  @Override
  double getDouble(ValueSupplier o) {
    return getObject(o).doubleValue();
  }

  @Override
  Object boxByte(byte value) {
    return Double.valueOf(value);
  }

  @Override
  Object boxChar(char value) {
    return Double.valueOf(value);
  }

  @Override
  Object boxDouble(double value) {
    return Double.valueOf(value);
  }

  @Override
  Object boxFloat(float value) {
    return Double.valueOf(value);
  }

  @Override
  Object boxInt(int value) {
    return Double.valueOf(value);
  }

  /**
   * A long beyond 2^53 can lose precision here: 9007199254740993L becomes 9007199254740992.0.
   */
  @Override
  Object boxLong(long value) {
    return Double.valueOf(value);
  }

  @Override
  Object boxShort(short value) {
    return Double.valueOf(value);
  }

  @Override
  boolean isPrimitive() {
    return true;
  }

  @Override
  boolean isCompatible(Object value) {
    // Null and Boolean are rejected, and every other boxed primitive widens to double.
    return value != null && (value instanceof Byte
        || value instanceof Character || value instanceof Double
        || value instanceof Float || value instanceof Integer
        || value instanceof Long || value instanceof Short);
  }
}
