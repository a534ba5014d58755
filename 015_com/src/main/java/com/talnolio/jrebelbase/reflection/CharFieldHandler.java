/*
 * Handles char fields. The value can be read as a char, or widened through its code unit to an
 * int, long, float or double, but it cannot be read as a byte or short. Stores accept only a char.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class CharFieldHandler extends FieldTypeHandler<Character> {
  CharFieldHandler(Field field) {
    super(field);
  }

  @Override
  char getChar(ValueSupplier o) {
    return getObject(o).charValue();
  }

  @Override
  double getDouble(ValueSupplier o) {
    // The code unit is widened, so the char 'A' reads as 65.0.
    return getObject(o).charValue();
  }

  @Override
  float getFloat(ValueSupplier o) {
    return getObject(o).charValue();
  }

  @Override
  int getInt(ValueSupplier o) {
    return getObject(o).charValue();
  }

  @Override
  long getLong(ValueSupplier o) {
    return getObject(o).charValue();
  }

  @Override
  Object boxChar(char value) {
    return Character.valueOf(value);
  }

  @Override
  boolean isPrimitive() {
    return true;
  }

  @Override
  boolean isCompatible(Object value) {
    return value != null && value instanceof Character;
  }
}
