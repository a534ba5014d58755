/*
 * An int field can be read as int, long, float or double, while byte, short and char reads throw.
 * Widening to float can lose precision: 16777217 reads as 16777216.0f.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

class IntFieldConverter extends FieldConverter<Integer> {

  IntFieldConverter(Field f) { super(f); }

  @Override
  float asFloat(Object value) { return asObject(value); }

  @Override
  double asDouble(Object value) { return asObject(value); }

  @Override
  int asInt(Object value) { return asObject(value); }

  @Override
  long asLong(Object value) { return asObject(value); }

}
