/*
 * Widens a byte field's boxed value for reads through FieldAccessorBase: each numeric override
 * unboxes the Byte returned by castValue and widens it, so a stored -3 reads as -3 from asInt or
 * -3.0 from asDouble, while asChar keeps the base class's IllegalArgumentException.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

/**
 * Converter for byte field values.
 */
class ByteFieldConverter extends FieldValueConverter<Byte> {

  ByteFieldConverter(Field field) {
    super(field);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  byte asByte(Object value) {
    return castValue(value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  double asDouble(Object value) {
    return castValue(value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  float asFloat(Object value) {
    return castValue(value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  int asInt(Object value) {
    return castValue(value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  long asLong(Object value) {
    return castValue(value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  short asShort(Object value) {
    return castValue(value);
  }
}
