package com.talnolio.jrebelbase.reflection;

import com.talnolio.jrebelbase.reflection.jdk.JdkFieldAccessors;

import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.LoggerFactory;

public class FieldAccessors {

  /**
   * Field access depends on running Java version.
   * @param field
   *          field to get accessor for
   * @return returns reflect implementation specific field accessor
   */
  public static FieldAccess2 createAccessor(Field field, boolean accessible) {
    // The build targets Java 17, so only the JDK-based accessors apply; the Sun-based ones
    // (sun.reflect, Java 8) do not compile here.
    return JdkFieldAccessors.fieldFor(field, accessible);
  }
  
  /**
   * Fallback accessor used where JRebel's own field access methods are not used.
   */
  public static FieldAccess2 createFallbackAccessor(Field field, boolean accessible) {
    return JdkFieldAccessors.fieldForFactory(field, accessible);
  }
  
  public static Object getFieldValue(Field field, Object containingInstance) {
    // exit sits in finally so the scope is left even when the read throws.
    ReloadScope.enter();
    try {
      return createAccessor(field, true).get(containingInstance);
    } finally {
      ReloadScope.exit();
    }
  }

  public static void setFieldValue(Field field, Object containingInstance, Object newValue) {
    ReloadScope.enter();
    try {
      // Writes ask for an accessor with accessible set to false; reads ask with true.
      createAccessor(field, false).set(containingInstance, newValue);
    } catch (IllegalAccessException e) {
      // A denied write is only logged and the caller returns normally; other exceptions still
      // propagate.
      LoggerFactory.getLogger("Core").errorEcho(e);
    } finally {
      ReloadScope.exit();
    }
  }

}
