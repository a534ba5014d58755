/*
 * Lets a char field read as char or widen by its numeric value to int, long, float and double, so
 * 'A' reads as 65. Byte and short reads throw, because char does not widen to them. Writes accept
 * only char or Character.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class CharFieldValue extends FieldValue<Character> {

  CharFieldValue(Field field) {
    super(field);
  }

  @Override
  char readChar(ValueSupplier source) {
    return read(source).charValue();
  }

  @Override
  double readDouble(ValueSupplier source) {
    return read(source).charValue();
  }

  @Override
  float readFloat(ValueSupplier source) {
    return read(source).charValue();
  }

  @Override
  int readInt(ValueSupplier source) {
    return read(source).charValue();
  }

  @Override
  long readLong(ValueSupplier source) {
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
