/*
 * Lets a double field read only as double, while accepting byte, short, char, int, long, float and
 * double writes, each widened and boxed as Double. Boolean is the one primitive that both the box
 * methods and isCompatible refuse.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class DoubleFieldValue extends FieldValue<Double> {

  DoubleFieldValue(Field field) {
    super(field);
  }

  @Override
  double readDouble(ValueSupplier source) {
    return read(source).doubleValue();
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
    // Null fails here, so a double field cannot be set to null. Large longs round:
    // 9007199254740993L becomes 9.007199254740992E15.
    return value != null &&
        (value instanceof Byte ||
            value instanceof Character ||
            value instanceof Double ||
            value instanceof Float ||
            value instanceof Integer ||
            value instanceof Long ||
            value instanceof Short);
  }
}
