package com.talnolio.javarebel;

import java.lang.reflect.Field;

/**
 * A utility that is used for reading numeric values of LongFields.
 */
/* internal */class LongFieldAccessor extends FieldValueConverter<Long> {

  LongFieldAccessor(Field field) {
    super(field);
  }

  /**
   * Float and double round large longs: double is exact only up to 2^53, float up to 2^24.
   */
  @Override
  float asFloat(Object value) {
    return castValue(value).floatValue();
  }

  @Override
  double asDouble(Object value) {
    return castValue(value).doubleValue();
  }

  @Override
  long asLong(Object value) {
    return castValue(value).longValue();
  }
}
