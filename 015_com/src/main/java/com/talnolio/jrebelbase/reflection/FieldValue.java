/*
 * Maps a field's declared type to the read and box rules used when validating and converting
 * values. create picks a subclass by exact primitive class and falls back to ObjectFieldValue for
 * any other type. The base read and box methods all throw IllegalArgumentException, so each
 * subclass overrides only the conversions it permits. A read method unboxes a value taken from a
 * ValueSupplier and widens it; a box method widens a primitive argument and boxes it as the
 * field's own wrapper. isPrimitive and isCompatible feed the value check in
 * CheckedFieldAccessor.set.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.reload.ReloadSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

class FieldValue<T> {

  private final Field field;

  FieldValue(Field field) {
    this.field = field;
  }

  /**
   * Primitive class objects are unique, so == against byte.class is exact. A field declared as the
   * Byte wrapper is not byte.class, so it gets ObjectFieldValue.
   */
  static FieldValue<?> create(Field field) {
    Class fieldType = field.getType();
    if (fieldType == byte.class) return new ByteFieldValue(field);
    if (fieldType == boolean.class) return new BooleanFieldValue(field);
    if (fieldType == char.class) return new CharFieldValue(field);
    if (fieldType == double.class) return new DoubleFieldValue(field);
    if (fieldType == float.class) return new FloatFieldValue(field);
    if (fieldType == int.class) return new IntFieldValue(field);
    if (fieldType == long.class) return new LongFieldValue(field);
    if (fieldType == short.class) return new ShortFieldValue(field);
    return new ObjectFieldValue(field);
  }

  byte readByte(ValueSupplier source) {
    throw conversionError("byte");
  }

  boolean readBoolean(ValueSupplier source) {
    throw conversionError("boolean");
  }

  char readChar(ValueSupplier source) {
    throw conversionError("char");
  }

  double readDouble(ValueSupplier source) {
    throw conversionError("double");
  }

  float readFloat(ValueSupplier source) {
    throw conversionError("float");
  }

  int readInt(ValueSupplier source) {
    throw conversionError("int");
  }

  long readLong(ValueSupplier source) {
    throw conversionError("long");
  }

  short readShort(ValueSupplier source) {
    throw conversionError("short");
  }

  T cast(Object value) {
    // This cast is unchecked: under erasure nothing is verified here, so a wrong source type
    // surfaces as a ClassCastException where a subclass unboxes the result.
    return (T) value;
  }

  T read(ValueSupplier source) {
    return cast(source.get());
  }

  Object boxByte(byte value) {
    throw typeMismatch(byte.class, value);
  }

  Object boxBoolean(boolean value) {
    throw typeMismatch(boolean.class, value);
  }

  Object boxChar(char value) {
    throw typeMismatch(char.class, value);
  }

  Object boxDouble(double value) {
    throw typeMismatch(double.class, value);
  }

  Object boxFloat(float value) {
    throw typeMismatch(float.class, value);
  }

  Object boxInt(int value) {
    throw typeMismatch(int.class, value);
  }

  Object boxLong(long value) {
    throw typeMismatch(long.class, value);
  }

  Object boxShort(short value) {
    throw typeMismatch(short.class, value);
  }

  /**
   * These defaults apply to reference fields: not primitive, and every value compatible, which
   * leaves the assignability test to CheckedFieldAccessor.set.
   */
  boolean isPrimitive() {
    return false;
  }

  boolean isCompatible(Object value) {
    return true;
  }

  private RuntimeException conversionError(String targetType) {
    // For example, reading a boolean field as int gives "Attempt to get", then the boolean type
    // name, the quoted class and field name, and "with illegal data type conversion to int".
    return new IllegalArgumentException("Attempt to get " + ReloadSupport.getOriginalName(field.getType()) +
        " field \"" + ReloadSupport.getOriginalName(field.getDeclaringClass()) + "." + field.getName() +
        "\" with illegal data type conversion to " + targetType);
  }

  private RuntimeException typeMismatch(Class<?> type, Object value) {
    // The rejected primitive is shown after its type in parentheses. For example, boxBoolean(true)
    // on an int field ends the message with the boolean type name in parentheses followed by true.
    String stringValue = "(" + ReloadSupport.getOriginalName(type) + ")" + value;
    return new IllegalArgumentException(buildMessage(field, stringValue));
  }

  public static String buildMessage(Field field, String valueAsString) {
    String message = "Can not set";
    if (Modifier.isStatic(field.getModifiers())) message += " static";
    if (Modifier.isFinal(field.getModifiers())) message += " final";
    message += " " + ReloadSupport.getOriginalName(field.getType()) + " field " + ReloadSupport.getOriginalName(field.getDeclaringClass()) + "." + field.getName() + " to ";
    return message + valueAsString;
  }
}
