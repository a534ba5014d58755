/*
 * A double field can only be read as double; every other primitive read throws from the base
 * class.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

class DoubleFieldConverter extends FieldConverter<Double> {

  DoubleFieldConverter(Field f) { super(f); }

  @Override
  double asDouble(Object value) { return asObject(value); }

}
