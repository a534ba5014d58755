/*
 * Handles byte fields using Java's widening rules. A value can be read as a byte, short, int,
 * long, float or double, but it can be stored only from a byte. Char and boolean reads throw from
 * the base class.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class ByteFieldHandler extends FieldTypeHandler<Byte> {
  ByteFieldHandler(Field field) {
    super(field);
  }

  @Override
  byte getByte(ValueSupplier o) {
    return getObject(o).byteValue();
  }

  @Override
  double getDouble(ValueSupplier o) {
    return getObject(o).doubleValue();
  }

  @Override
  float getFloat(ValueSupplier o) {
    return getObject(o).floatValue();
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
  short getShort(ValueSupplier o) {
    return getObject(o).shortValue();
  }

  @Override
  Object boxByte(byte value) {
    return Byte.valueOf(value);
  }

  @Override
  boolean isPrimitive() {
    return true;
  }

  @Override
  boolean isCompatible(Object value) {
    // Only a boxed Byte passes this check; null fails it.
    return value != null && value instanceof Byte;
  }
}
