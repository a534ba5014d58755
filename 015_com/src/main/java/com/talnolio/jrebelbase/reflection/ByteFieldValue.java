/*
 * Lets a byte field widen on read to short, int, long, float and double, while writes accept only
 * byte or Byte. Char and boolean reads throw, because byte does not widen to char.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class ByteFieldValue extends FieldValue<Byte> {

  ByteFieldValue(Field field) {
    super(field);
  }

  @Override
  byte readByte(ValueSupplier source) {
    return read(source).byteValue();
  }

  @Override
  double readDouble(ValueSupplier source) {
    return read(source).doubleValue();
  }

  @Override
  float readFloat(ValueSupplier source) {
    return read(source).floatValue();
  }

  @Override
  int readInt(ValueSupplier source) {
    return read(source).intValue();
  }

  @Override
  long readLong(ValueSupplier source) {
    return read(source).longValue();
  }

  @Override
  short readShort(ValueSupplier source) {
    return read(source).shortValue();
  }

  @Override
  Object boxByte(byte value) {
    return Byte.valueOf(value);
  }

  @Override
  boolean isPrimitive() {
    return true;
  }

  @Override
  boolean isCompatible(Object value) {
    // Null fails here, so CheckedFieldAccessor.set rejects a null value for a byte field. Short or
    // Integer values are also refused, since they would narrow.
    return value != null && value instanceof Byte;
  }
}
