/*
 * Handles long fields. Reads succeed as a long, float or double. Stores widen a byte, short, char,
 * int or long into a Long, while float and double stores, like narrower reads, throw from the base
 * class.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class LongFieldHandler extends FieldTypeHandler<Long> {
  LongFieldHandler(Field field) {
    super(field);
  }

  @Override
  float getFloat(ValueSupplier o) {
    // Large values round on the way to float, so Long.MAX_VALUE reads as 9.223372E18f.
    return getObject(o).floatValue();
  }

  @Override
  double getDouble(ValueSupplier o) {
    return getObject(o).doubleValue();
  }

  @Override
  long getLong(ValueSupplier o) {
    return getObject(o).longValue();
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
    // Float and Double are rejected, which matches the set of box methods this class overrides.
    return value != null && (value instanceof Byte
        || value instanceof Character || value instanceof Integer
        || value instanceof Long || value instanceof Short);
  }
}
