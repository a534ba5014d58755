/*
 * Exposes a Character field value numerically: each override casts the stored value with castValue
 * and widens its unsigned 16-bit char code to the primitive requested, so every result is exact
 * and non-negative.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

/**
 * For reading numeric value characters.
 */
/* internal */class CharacterFieldAccessor extends FieldValueConverter<Character> {

  CharacterFieldAccessor(Field field) {
    super(field);
  }

  @Override
  char asChar(Object value) {
    return castValue(value).charValue();
  }

  @Override
  double asDouble(Object value) {
    return castValue(value).charValue();
  }

  @Override
  float asFloat(Object value) {
    return castValue(value).charValue();
  }

  @Override
  int asInt(Object value) {
    return castValue(value).charValue();
  }

  @Override
  long asLong(Object value) {
    return castValue(value).charValue();
  }
}
