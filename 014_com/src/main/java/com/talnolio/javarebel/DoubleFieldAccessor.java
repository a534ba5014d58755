/*
 * Exposes a Double field value, cast through castValue, as a double primitive; this class
 * overrides no other numeric form.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

/**
 * For reading numeric double values.
 */
/* internal */class DoubleFieldAccessor extends FieldValueConverter<Double> {

  DoubleFieldAccessor(Field field) {
    super(field);
  }

  @Override
  double asDouble(Object value) {
    return castValue(value).doubleValue();
  }
}
