/*
 * Decides whether a static field of an interface still needs its initializer, by copying the value
 * from the latest loaded class of the owner's module. Also reads and writes static fields of a
 * given class by name.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

public class InterfaceFieldHelper {

  private static final CoreLogger logger = StateTransferConstants.log;

  /**
   * Returns true, meaning initialization is needed, in these cases: before the first reload, for a
   * single-character descriptor, when the owner has no module or no latest class, or when copying
   * fails. It returns false only after the value from the latest class has been converted and
   * stored into owner's field.
   */
  public static boolean isInterfaceFieldInitNeeded(Class<?> owner, String name, String desc) {
    if (ReloadState.beforeReload()) {
      return true;
    }

    if(desc.length() == 1) {
      return true;
    }

    Module module = ReloadRegistry.getDefiningModule(owner);
    if (module == null) {
      return true;
    }

    Class<?> currentContextClass = module.getContainer().findLatestClass(owner);
    if(currentContextClass == null) {
      return true;
    }
    try {
      // Existence and state migration
      Field field = currentContextClass.getDeclaredField(name);
      Field ownerField = owner.getDeclaredField(name);
      Object value = FieldAccessor2.getValue(field, null);
      // The value was read from another class version, so it is converted for owner before being
      // stored.
      value = ObjectConverter.convertArgument(value, owner);
      FieldAccessor2.setValue(ownerField, null, value);
    } catch (Exception ignore) {
      return true;
    }
    return false;
  }

  static public void putFinalFieldFromOrigin(Object value, Class<?> cls, String fieldName) {
    try {
      Field field = cls.getDeclaredField(fieldName);
      field.setAccessible(true);
      FieldAccessor2.setValue(field, null, value);
    } catch (Exception e) {
      // Failures are logged and the write is skipped.
      logger.error("failed to get final field in origin class", e);
    }
  }

  static public Object getFinalFieldFromOrigin(Class<?> cls, String fieldName) {
    try {
      Field field = cls.getDeclaredField(fieldName);
      field.setAccessible(true);
      return FieldAccessor2.getValue(field, null);
    } catch (Exception e) {
      // On failure the error is logged and null is returned.
      logger.error("failed to get final field in origin class", e);
      return null;
    }
  }
}
