package com.talnolio.javarebel;

import java.lang.reflect.Field;

/**
 * Converter for field values.
 * 
 * @param <T> target type of conversion for each field value required by {@link FieldAccessor}.
 */
class FieldValueConverter<T> {

  /**
   * Field created this converter.
   */
  private final Field field;

  /**
   * @param field for which value convertion is needed.
   */
  FieldValueConverter(Field field) {
    this.field = field;
  }

  /**
   * Converts field value to byte according to {@link FieldAccessor#getByte(Object)}.
   * 
   * @param value of {@link #field}.
   * @return converted field value.
   */
  byte asByte(Object value) {
    // Every conversion refuses by default. Subclasses override only the conversions their field
    // type allows.
    throw typeError("byte");
  }

  /**
   * Converts field value to char according to {@link FieldAccessor#getChar(Object)}.
   * 
   * @param value of {@link #field}.
   * @return converted field value.
   */
  char asChar(Object value) {
    throw typeError("char");
  }

  /**
   * Converts field value to double according to {@link FieldAccessor#getDouble(Object)}.
   * 
   * @param value of {@link #field}.
   * @return converted field value.
   */
  double asDouble(Object value) {
    throw typeError("double");
  }

  /**
   * Converts field value to float according to {@link FieldAccessor#getFloat(Object)}.
   * 
   * @param value of {@link #field}.
   * @return converted field value.
   */
  float asFloat(Object value) {
    throw typeError("float");
  }

  /**
   * Converts field value to int according to {@link FieldAccessor#getInt(Object)}.
   * 
   * @param value of {@link #field}.
   * @return converted field value.
   */
  int asInt(Object value) {
    throw typeError("int");
  }

  /**
   * Converts field value to long according to {@link FieldAccessor#getLong(Object)}.
   * 
   * @param value of {@link #field}.
   * @return converted field value.
   */
  long asLong(Object value) {
    throw typeError("long");
  }

  /**
   * Converts field value to short according to {@link FieldAccessor#getShort(Object)}.
   * 
   * @param value of {@link #field}.
   * @return converted field value.
   */
  short asShort(Object value) {
    throw typeError("short");
  }

  /**
   * Casts field value to the proper type {@link T}.
   * 
   * @param value of {@link #field}.
   * @return field value casted to {@link #field} type.
   */
  @SuppressWarnings("unchecked") T castValue(Object value) {
    // The unchecked cast is only tested when the caller unboxes the result, so a wrong wrapper
    // type fails there with ClassCastException.
    return (T) value;
  }

  /**
   * Error of incompatible type of the {@link #field}.
   * 
   * @param typeName of desired type of convertion. 
   * @return convertion exception.
   */
  private RuntimeException typeError(String typeName) {
    // Reports the name from ReloadRegistry.getOriginalName rather than the runtime declaring class
    // name.
    return new IllegalArgumentException("Attempt to get "
      + field.getType().getName()
      + " field "
      + '"'
      + ReloadRegistry.getOriginalName(field.getDeclaringClass())
      + '.'
      + field.getName()
      + '"'
      + " with illegal data type conversion to "
      + typeName);
  }
}
