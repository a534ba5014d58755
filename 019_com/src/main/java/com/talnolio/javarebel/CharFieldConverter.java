/*
 * Reads a char field by casting the stored value to Character, giving char or widening to int,
 * long, float or double. Byte and short reads fall through to the base class and throw.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

class CharFieldConverter extends FieldConverter<Character> {

  CharFieldConverter(Field f) { super(f); }

  @Override
  char asChar(Object value) { return asObject(value); }

  @Override
  double asDouble(Object value) { return asObject(value); }

  @Override
  float asFloat(Object value) { return asObject(value); }

  @Override
  int asInt(Object value) { return asObject(value); }

  @Override
  long asLong(Object value) { return asObject(value); }
}
