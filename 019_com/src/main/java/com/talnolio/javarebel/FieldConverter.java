/*
 * Base converter whose primitive readers each throw an IllegalArgumentException naming the field,
 * its declaring class's original name and the requested type. Subclasses override only the reads
 * that Java widening permits for their type and implement each one through asObject. asObject
 * performs an unchecked cast, so a value with the wrong box type fails with ClassCastException
 * only when the subclass unboxes it.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

class FieldConverter<T> {

  private final Field field;

  FieldConverter(Field field) {
    this.field = field;
  }

  byte asByte(Object value) {
    throw illegalConversion("byte");
  }

  char asChar(Object value) {
    throw illegalConversion("char");
  }

  double asDouble(Object value) {
    throw illegalConversion("double");
  }

  float asFloat(Object value) {
    throw illegalConversion("float");
  }

  int asInt(Object value) { 
    throw illegalConversion("int");
  }

  long asLong(Object value) {
    throw illegalConversion("long");
  }

  short asShort(Object value) {
    throw illegalConversion("short");
  }

  @SuppressWarnings("unchecked")
  T asObject(Object value) {
    return (T) value;
  }

  /**
   * Example: reading int field x of class Foo as byte gives the message: Attempt to get int field
   * "Foo.x" with illegal data type conversion to byte.
   */
  private RuntimeException illegalConversion(String convType) {
    return new IllegalArgumentException(
        "Attempt to get " + field.getType().getName() 
        + " field \"" 
        + ReloadRegistry.getOriginalName(field.getDeclaringClass()) + "." 
        + field.getName() 
        + "\" with illegal data type conversion to " + convType);
  }
}
