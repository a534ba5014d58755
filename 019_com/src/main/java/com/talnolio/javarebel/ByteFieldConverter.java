/*
 * Reads a byte field by casting the stored value to Byte and unboxing it, letting Java widen it to
 * short, int, long, float or double. Reads as char are not overridden and throw from the base
 * class.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

class ByteFieldConverter extends FieldConverter<Byte> {

  ByteFieldConverter(Field f) { super(f); }

  @Override
  byte asByte(Object value) { return asObject(value); }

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
