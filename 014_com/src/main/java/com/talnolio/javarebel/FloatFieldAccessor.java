/*
 * Exposes a Float field value as a float, or widened exactly to a double, after casting it through
 * castValue.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

/**
 * For reading numeric float values.
 */
/* internal */class FloatFieldAccessor extends FieldValueConverter<Float> {

  FloatFieldAccessor(Field field) {
    super(field);
  }

  @Override
  float asFloat(Object value) {
    return castValue(value).floatValue();
  }

  @Override
  double asDouble(Object value) {
    return castValue(value).doubleValue();
  }
}
