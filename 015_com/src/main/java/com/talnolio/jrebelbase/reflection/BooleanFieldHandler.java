/*
 * Handles boolean fields: the value can be read only as a boolean and stored only from a boolean,
 * while every other typed get or box throws from the base class.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class BooleanFieldHandler extends FieldTypeHandler<Boolean> {
  BooleanFieldHandler(Field field) {
    super(field);
  }

  @Override
  boolean getBoolean(ValueSupplier o) {
    return getObject(o).booleanValue();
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
