/*
 * Gives reflective get and set access to one field, and picks which field at construction
 * according to ReloadState. Reads go through FieldAccessors.getFieldValue. Typed writes first pass
 * the final-field check in setForcingFinal. The value is then converted to the field's type and
 * stored with a null target instance, which matches FieldAccessorFactory building this class only
 * for static fields. The primitive getters and setters box or unbox through FieldValue and reuse
 * the object-based paths.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.util.FieldRedirector;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class DirectFieldAccessor extends CheckedFieldAccessor {

  /**
   * The choice between the given field and the redirected one is made once, here, so an accessor
   * built before a reload keeps using the original field after the reload.
   */
  public DirectFieldAccessor(Field delegateField, boolean allowSettingFinals) {
    // After a reload, the accessor is built on the field returned by
    // FieldRedirector.redirectField, not on the field passed in.
    super(ReloadState.beforeReload() ? delegateField : FieldRedirector.redirectField(delegateField), allowSettingFinals);
  }

  @Override
  protected Object readValue(Object containingInstance) throws IllegalArgumentException {
    // Each read builds a fresh JDK accessor through FieldAccessors, wrapped in a ReloadScope
    // enter/exit pair.
    return FieldAccessors.getFieldValue(field, containingInstance);
  }

  @Override
  protected void writeValue(Object instance, Class<?> typeOfNewValue, Object newValue)
      throws IllegalArgumentException, IllegalAccessException {
    // The value is converted to the field's declared type first. setFieldValue then passes null as
    // the instance, and it logs an IllegalAccessException instead of rethrowing it.
    Object convertedValueToSet = ValueConverter.convertArgument(newValue, field.getType());
    FieldAccessors.setFieldValue(field, null, convertedValueToSet);
  }

  private void setForcingFinal(Object o, Class<?> clazz, Object newValue) throws IllegalArgumentException,
      IllegalAccessException {

    // Final fields are refused unless finals are allowed and the field is non-static. A static
    // final field is refused even when allowSettingFinals is true, while an instance final field
    // passes when it is true.
    if ((!finalAllowed || Modifier.isStatic(field.getModifiers()))
        && Modifier.isFinal(field.getModifiers())) {
      throwIllegalAccess(field, field.getType(), newValue);

    }
    writeValue(o, clazz, newValue);

  }

  /**
   * Each typed setter boxes its primitive through a FieldValue for this field and routes through
   * setForcingFinal, so the final check applies to every primitive write.
   */
  @Override
  public final void setBoolean(Object obj, boolean b) throws IllegalArgumentException, IllegalAccessException {
    setForcingFinal(obj, Boolean.TYPE, FieldValue.create(field).boxBoolean(b));
  }

  @Override
  public final void setByte(Object obj, byte b) throws IllegalArgumentException, IllegalAccessException {
    setForcingFinal(obj, Byte.TYPE, FieldValue.create(field).boxByte(b));
  }

  @Override
  public final void setChar(Object obj, char c) throws IllegalArgumentException, IllegalAccessException {
    setForcingFinal(obj, Character.TYPE, FieldValue.create(field).boxChar(c));
  }

  @Override
  public final void setShort(Object obj, short s) throws IllegalArgumentException, IllegalAccessException {
    setForcingFinal(obj, Short.TYPE, FieldValue.create(field).boxShort(s));
  }

  @Override
  public final void setInt(Object obj, int i) throws IllegalArgumentException, IllegalAccessException {
    setForcingFinal(obj, Integer.TYPE, FieldValue.create(field).boxInt(i));
  }

  @Override
  public final void setLong(Object obj, long l) throws IllegalArgumentException, IllegalAccessException {
    setForcingFinal(obj, Long.TYPE, FieldValue.create(field).boxLong(l));
  }

  @Override
  public final void setFloat(Object obj, float f) throws IllegalArgumentException, IllegalAccessException {
    setForcingFinal(obj, Float.TYPE, FieldValue.create(field).boxFloat(f));
  }

  @Override
  public final void setDouble(Object obj, double d) throws IllegalArgumentException, IllegalAccessException {
    setForcingFinal(obj, Double.TYPE, FieldValue.create(field).boxDouble(d));
  }

  /**
   * Each typed getter reads through the inherited get and lets FieldValue turn the boxed result
   * into the requested primitive.
   */
  @Override
  public final boolean getBoolean(Object obj) throws IllegalArgumentException {
    return FieldValue.create(field).readBoolean(() -> get(obj));
  }

  @Override
  public final byte getByte(Object obj) throws IllegalArgumentException {
    return FieldValue.create(field).readByte(() -> get(obj));
  }

  @Override
  public final char getChar(Object obj) throws IllegalArgumentException {
    return FieldValue.create(field).readChar(() -> get(obj));
  }

  @Override
  public final short getShort(Object obj) throws IllegalArgumentException {
    return FieldValue.create(field).readShort(() -> get(obj));
  }

  @Override
  public final int getInt(Object obj) throws IllegalArgumentException {
    return FieldValue.create(field).readInt(() -> get(obj));
  }

  @Override
  public final long getLong(Object obj) throws IllegalArgumentException {
    return FieldValue.create(field).readLong(() -> get(obj));
  }

  @Override
  public final float getFloat(Object obj) throws IllegalArgumentException {
    return FieldValue.create(field).readFloat(() -> get(obj));
  }

  @Override
  public final double getDouble(Object obj) throws IllegalArgumentException {
    return FieldValue.create(field).readDouble(() -> get(obj));
  }

}
