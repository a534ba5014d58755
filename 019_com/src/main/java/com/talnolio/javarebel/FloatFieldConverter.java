/*
 * A float field can be read as float or widened to double; all narrower reads throw from the base
 * class.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

class FloatFieldConverter extends FieldConverter<Float> {

  FloatFieldConverter(Field f) { super(f); }

  @Override
  float asFloat(Object value) { return asObject(value); }

  @Override
  double asDouble(Object value) { return asObject(value); }

}
