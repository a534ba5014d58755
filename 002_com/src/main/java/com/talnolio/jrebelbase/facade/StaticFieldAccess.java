package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.SecureReflection;
import com.talnolio.javarebel.StateTransferLog;
import com.talnolio.jrebelbase.reflection.FieldAccessors;
import com.talnolio.reload.ReloadModuleGroup;

import java.lang.reflect.Field;

public class StaticFieldAccess {

  private static final RebelLogger log = StateTransferLog.log;

  /**
   * Always true before the first reload.
   *
   * @param staticOrigin  Declaring class for a given field.
   * @param fieldPosition Field position.
   */
  public static boolean isStaticFieldInitNeeded(Class<?> staticOrigin, int fieldPosition) {
    // Before the first reload every static field initializer has to run.
    if (ReloadState.beforeReload()) {
      return true;
    }
    // After a reload the decision comes from ReloadModuleGroup for this class and field position.
    return ReloadModuleGroup.tryUpdateClass(staticOrigin, fieldPosition);
  }

  /**
   * Sets a static field of the given class reflectively.
   */
  public static void putStatic(Object value, Class<?> clazz, String fieldName) {
    try {
      Field f = SecureReflection.findAccessibleField(clazz, fieldName);
      // The null instance makes this a static write. Failures are logged, not thrown.
      FieldAccessors.setFieldValue(f, null, value);
    } catch (Exception e) {
      log.error("failed to set final field in origin class", e);
    }
  }

  /**
   * Reads a static field of the given class reflectively,
   * or returns null on failure.
   */
  public static Object getStatic(Class<?> clazz, String fieldName) {
    try {
      Field f = SecureReflection.findAccessibleField(clazz, fieldName);
      // A null result cannot tell a null field value from a failed read.
      return FieldAccessors.getFieldValue(f, null);
    } catch (Exception e) {
      log.error("failed to get final field in origin class", e);
    }
    return null;
  }
}
