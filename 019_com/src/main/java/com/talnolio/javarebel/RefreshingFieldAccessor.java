/*
 * Read-only accessor that, before each read, re-resolves the field by name on
 * VersionUtils.getCurrentClass of its declaring class. Every write throws IllegalAccessException
 * naming the field and either the value's class with any marker stripped or "null value".
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

public class RefreshingFieldAccessor extends AbstractFieldAccessor {

  public RefreshingFieldAccessor(Field f) { super(f); }

  // re-resolves the field when its declaring class is no longer the current version
  protected void refreshField() {
    Class<?> clazz = field.getDeclaringClass();
    if (VersionUtils.getCurrentClass(clazz) != clazz) {
      try {
        boolean wasAccessible = field.isAccessible();
        // If the lookup fails, the old field is kept silently, so reads continue against the
        // previous class.
        field = VersionUtils.getCurrentClass(clazz).getDeclaredField(field.getName());
        if (wasAccessible) field.setAccessible(true);
      } catch (Exception e) {
      }
    }
  }

  @Override
  protected Object getValue(Object target) throws IllegalArgumentException {
    refreshField();
    return FieldAccessor2.getValue(field, target);
  }

  @Override
  protected void setValue(Object target, Class<?> c, Object value) throws IllegalArgumentException, IllegalAccessException {
    throw new IllegalAccessException(String.format("Can not set %s to %s", field.toString(), value == null ? "null value"  : ReloadRegistry.stripMarkerFromClass(value.getClass())));
  }
  
}
