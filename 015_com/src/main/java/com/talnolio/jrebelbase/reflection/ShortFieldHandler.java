/*
 * Handles short fields. Reads succeed as a short, int, long, float or double, while stores accept
 * only byte or short values, boxed as a Short.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class ShortFieldHandler extends FieldTypeHandler<Short> {
  ShortFieldHandler(Field field) {
    super(field);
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
    // Character is rejected because char to short is not a widening conversion in Java, which is
    // also why boxChar still throws.
    return value != null && (value instanceof Byte
        || value instanceof Short);
  }
}
