/*
 * Declares reflective read and write of one field against a receiver: a boxed get and set, plus a
 * typed getter and setter for each of the eight primitives, with names matching
 * java.lang.reflect.Field. ConvertingFieldAccessor and UnwrappingFieldAccessor forward every
 * method, and CheckedFieldAccessor implements the boxed pair with checks.
 */
package com.talnolio.jrebelbase.reflection;

public interface FieldAccess2 {

  /**
   * arg0 is the receiver object; CheckedFieldAccessor skips the receiver check when the field is
   * static.
   */
  Object get(Object arg0) throws IllegalArgumentException;

  boolean getBoolean(Object arg0) throws IllegalArgumentException;

  byte getByte(Object arg0) throws IllegalArgumentException;

  char getChar(Object arg0) throws IllegalArgumentException;

  short getShort(Object arg0) throws IllegalArgumentException;

  int getInt(Object arg0) throws IllegalArgumentException;

  long getLong(Object arg0) throws IllegalArgumentException;

  float getFloat(Object arg0) throws IllegalArgumentException;

  double getDouble(Object arg0) throws IllegalArgumentException;

  /**
   * arg1 is the boxed new value; CheckedFieldAccessor accepts null only for non-primitive fields.
   */
  void set(Object arg0, Object arg1) throws IllegalArgumentException, IllegalAccessException;

  void setBoolean(Object arg0, boolean arg1) throws IllegalArgumentException, IllegalAccessException;

  void setByte(Object arg0, byte arg1) throws IllegalArgumentException, IllegalAccessException;

  void setChar(Object arg0, char arg1) throws IllegalArgumentException, IllegalAccessException;

  void setShort(Object arg0, short arg1) throws IllegalArgumentException, IllegalAccessException;

  void setInt(Object arg0, int arg1) throws IllegalArgumentException, IllegalAccessException;

  void setLong(Object arg0, long arg1) throws IllegalArgumentException, IllegalAccessException;

  void setFloat(Object arg0, float arg1) throws IllegalArgumentException, IllegalAccessException;

  void setDouble(Object arg0, double arg1) throws IllegalArgumentException, IllegalAccessException;

}
