package com.talnolio.javarebel;

import java.lang.reflect.Field;

/**
 * For reading numeric short values.
 */
/* internal */class ShortFieldAccessor extends FieldValueConverter<Short> {

  ShortFieldAccessor(Field field) {
    super(field);
  }

  /**
   * Every read here widens a short without loss, so values such as -32768 stay exact in all five
   * types.
   */
  @Override
  double asDouble(Object value) {
    return castValue(value).doubleValue();
  }

  @Override
  float asFloat(Object value) {
    return castValue(value).floatValue();
  }

  @Override
  int asInt(Object value) {
    return castValue(value).intValue();
  }

  @Override
  long asLong(Object value) {
    return castValue(value).longValue();
  }

  @Override
  short asShort(Object value) {
    return castValue(value).shortValue();
  }
}
