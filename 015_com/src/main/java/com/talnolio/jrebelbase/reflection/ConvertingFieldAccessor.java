/*
 * Forwards every FieldAccess2 call to the accessor returned by
 * FieldAccessors.createFallbackAccessor, and converts in one place only. The boxed set passes its
 * value through ValueConverter.convertArgument with the field's declared type before forwarding
 * it. All getters and the eight primitive setters forward their arguments unchanged, so a caller
 * who needs conversion must go through set(Object, Object).
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.jrebelbase.facade.ValueConverter;

import java.lang.reflect.Field;

class ConvertingFieldAccessor implements FieldAccess2 {

  /**
   * This field is kept only to supply the target type for conversion in set; the delegate is built
   * from it once.
   */
  private final Field field;
  private final FieldAccess2 delegate;

  ConvertingFieldAccessor(Field field, boolean finalAllowed) {
    this.field = field;
    // finalAllowed is not stored here; it only reaches the fallback accessor.
    this.delegate = FieldAccessors.createFallbackAccessor(field, finalAllowed);
  }

  public Object get(Object obj) throws IllegalArgumentException {
    // Reads pass straight through, and any receiver or type error is raised by the delegate.
    return delegate.get(obj);
  }

  public boolean getBoolean(Object obj) throws IllegalArgumentException {
    return delegate.getBoolean(obj);
  }

  public byte getByte(Object obj) throws IllegalArgumentException {
    return delegate.getByte(obj);
  }

  public char getChar(Object obj) throws IllegalArgumentException {
    return delegate.getChar(obj);
  }

  public short getShort(Object obj) throws IllegalArgumentException {
    return delegate.getShort(obj);
  }

  public int getInt(Object obj) throws IllegalArgumentException {
    return delegate.getInt(obj);
  }

  public long getLong(Object obj) throws IllegalArgumentException {
    return delegate.getLong(obj);
  }

  public float getFloat(Object obj) throws IllegalArgumentException {
    return delegate.getFloat(obj);
  }

  public double getDouble(Object obj) throws IllegalArgumentException {
    return delegate.getDouble(obj);
  }

  public void set(Object obj, Object value) throws IllegalArgumentException, IllegalAccessException {
    // Conversion runs before the delegate's own checks, so those checks judge the converted value
    // rather than the caller's original.
    Object convertedValue = ValueConverter.convertArgument(value, field.getType());
    delegate.set(obj, convertedValue);
  }

  public void setBoolean(Object obj, boolean arg1) throws IllegalArgumentException, IllegalAccessException {
    // There is no conversion on this path; the primitive goes to the delegate as given.
    delegate.setBoolean(obj, arg1);
  }

  public void setByte(Object obj, byte arg1) throws IllegalArgumentException, IllegalAccessException {
    delegate.setByte(obj, arg1);
  }

  public void setChar(Object obj, char arg1) throws IllegalArgumentException, IllegalAccessException {
    delegate.setChar(obj, arg1);
  }

  public void setShort(Object obj, short arg1) throws IllegalArgumentException, IllegalAccessException {
    delegate.setShort(obj, arg1);
  }

  public void setInt(Object obj, int arg1) throws IllegalArgumentException, IllegalAccessException {
    delegate.setInt(obj, arg1);
  }

  public void setLong(Object obj, long arg1) throws IllegalArgumentException, IllegalAccessException {
    delegate.setLong(obj, arg1);
  }

  public void setFloat(Object obj, float arg1) throws IllegalArgumentException, IllegalAccessException {
    delegate.setFloat(obj, arg1);
  }

  public void setDouble(Object obj, double arg1) throws IllegalArgumentException, IllegalAccessException {
    delegate.setDouble(obj, arg1);
  }
}
