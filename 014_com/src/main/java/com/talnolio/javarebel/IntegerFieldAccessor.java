/*
 * Exposes an Integer field value as int, long, float or double after casting it through castValue.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

/**
 * For reading numeric int values.
 */
/* internal */class IntegerFieldAccessor extends FieldValueConverter<Integer> {

  IntegerFieldAccessor(Field field) {
    super(field);
  }

  @Override
  float asFloat(Object value) {
    // Widening to float can round: ints above 2^24 in magnitude lose low bits, so 16777217 becomes
    // 16777216.0f.
    return castValue(value).floatValue();
  }

  @Override
  double asDouble(Object value) {
    return castValue(value).doubleValue();
  }

  @Override
  int asInt(Object value) {
    return castValue(value).intValue();
  }

  @Override
  long asLong(Object value) {
    return castValue(value).longValue();
  }
}
