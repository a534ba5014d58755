/*
 * Abstract interpreter values, each wrapping a TypeDescriptor, with shared constants for the
 * primitive kinds, generic references, return addresses and the uninitialized slot, whose type is
 * null. Equality and hashing depend only on the type, so a new BasicValue built from INT_TYPE
 * equals INT and hashes alike.
 */
package com.talnolio.javarebel;

public class BasicValue implements InterpreterValue {

  static final int BASE_SIZE = 16;

  public static final BasicValue UNINITIALIZED = new BasicValue(null);

  public static final BasicValue INT = new BasicValue(TypeDescriptor.INT_TYPE);

  public static final BasicValue FLOAT = new BasicValue(TypeDescriptor.FLOAT_TYPE);

  public static final BasicValue LONG = new BasicValue(TypeDescriptor.LONG_TYPE);

  public static final BasicValue DOUBLE = new BasicValue(TypeDescriptor.DOUBLE_TYPE);

  public static final BasicValue REFERENCE = new BasicValue(
      TypeDescriptor.getObjectType("java/lang/Object"));

  public static final BasicValue RETURN_ADDRESS = new BasicValue(
      TypeDescriptor.RETURN_ADDRESS_TYPE);

  private final TypeDescriptor type;

  public BasicValue(TypeDescriptor type) {
    this.type = type;
  }

  public TypeDescriptor getType() {
    return type;
  }

  /**
   * Long and double occupy two slots; every other value, including UNINITIALIZED, occupies one.
   */
  public int getSize() {
    return type == TypeDescriptor.LONG_TYPE || type == TypeDescriptor.DOUBLE_TYPE ? 2 : 1;
  }

  /**
   * A null type, as in UNINITIALIZED, is not a reference; only object and array sorts count as
   * references.
   */
  public boolean isReference() {
    return type != null && (type.getSort() == TypeDescriptor.OBJECT || type.getSort() == TypeDescriptor.ARRAY);
  }

  @Override
  public boolean equals(Object value) {
    if (value == this) {
      return true;
    } else if (value instanceof BasicValue) {
      // Two null-typed values are equal to each other and to nothing else.
      if (type == null) {
        return ((BasicValue) value).type == null;
      } else {
        return type.equals(((BasicValue) value).type);
      }
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return type == null ? 0 : type.hashCode();
  }

  @Override
  public String toString() {
    // The three shared constants print as short marks, checked by identity; any other value prints
    // its type descriptor.
    if (this == UNINITIALIZED) {
      return ".";
    } else if (this == RETURN_ADDRESS) {
      return "A";
    } else if (this == REFERENCE) {
      return "R";
    } else {
      return type.getDescriptor();
    }
  }
}
