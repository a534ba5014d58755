package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

/**
 * Char widens to int, long, float and double, but never to byte or short. Reads return the code
 * unit, so 'A' reads as 65.
 */
class CharFieldValue extends FieldValue<Character> {

  CharFieldValue(Field field) {
    super(field);
  }

  @Override
  char readChar(ValueSource source) {
    return read(source).charValue();
  }

  @Override
  double readDouble(ValueSource source) {
    return read(source).charValue();
  }

  @Override
  float readFloat(ValueSource source) {
    return read(source).charValue();
  }

  @Override
  int readInt(ValueSource source) {
    return read(source).charValue();
  }

  @Override
  long readLong(ValueSource source) {
    return read(source).charValue();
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
