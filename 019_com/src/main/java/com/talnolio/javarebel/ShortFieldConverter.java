/*
 * A short field can be read as short, int, long, float or double; byte and char reads throw from
 * the base class.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

class ShortFieldConverter extends FieldConverter<Short> {

  ShortFieldConverter(Field f) { super(f); }

  @Override
  double asDouble(Object value) { return asObject(value); }

  @Override
  float asFloat(Object value) { return asObject(value); }

  @Override
  int asInt(Object value) { return asObject(value); }

  @Override
  long asLong(Object value) { return asObject(value); }

  @Override
  short asShort(Object value) { return asObject(value); }
}
