/*
 * Handles a boolean field: only a boolean read or box succeeds, only Boolean values pass
 * isCompatible, and every other read or box throws.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class BooleanFieldValue extends FieldValue<Boolean> {

  BooleanFieldValue(Field field) {
    super(field);
  }

  @Override
  boolean readBoolean(ValueSupplier source) {
    return read(source).booleanValue();
  }

  @Override
  Object boxBoolean(boolean value) {
    return Boolean.valueOf(value);
  }

  @Override
  boolean isPrimitive() {
    return true;
  }

  @Override
  boolean isCompatible(Object value) {
    return value != null && value instanceof Boolean;
  }
}
