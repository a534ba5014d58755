/*
 * A long field can be read as long, float or double; int and smaller reads throw because they
 * would narrow.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

class LongFieldConverter extends FieldConverter<Long> {

  LongFieldConverter(Field f) { super(f); }

  @Override
  float asFloat(Object value) { return asObject(value); }

  @Override
  double asDouble(Object value) { return asObject(value); }

  @Override
  long asLong(Object value) { return asObject(value); }

}
