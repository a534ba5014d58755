package com.talnolio.javarebel;

import java.lang.reflect.Field;

/**
 * Field accessor that allows reading only; writes are rejected.
 */
public class ReadOnlyFieldAccessor extends FieldAccessorBase {

  public ReadOnlyFieldAccessor(Field field) {
    super(field);
  }

  /**
   * Make sure that the field object is defined from the current version of the
   * class.
   */
  protected void converter() {
    Class declared = field.getDeclaringClass();
    Class converted = ReflectionHelper2.getCurrentClass(declared);
    if (converted != declared) {
      try {
        // A newly looked-up Field is not accessible, so the old flag is carried over. If the
        // lookup fails, the previous field stays in use.
        boolean restore = field.isAccessible();
        field = converted.getDeclaredField(field.getName());
        if (restore)
          field.setAccessible(true);
      } catch (Exception ex) {
        // Keep the previous field.
      }
    }
  }

  @Override
  protected Object readValue(Object obj) throws IllegalArgumentException {
    converter();
    return FieldAccessor2.getValue(field, obj);
  }

  @Override
  protected void writeValue(Object obj, Class< ? > clazz, Object value)
      throws IllegalArgumentException, IllegalAccessException {
    // This always throws. The message names the value's original class, or says "null value".
    throw new IllegalAccessException(String.format("Can not set %s to %s", field
        .toString(), (value == null ? "null value" : ReloadRegistry
        .getOriginalName(value.getClass()))));
  }

}
