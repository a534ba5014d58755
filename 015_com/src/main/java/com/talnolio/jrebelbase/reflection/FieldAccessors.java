package com.talnolio.jrebelbase.reflection;

import com.talnolio.jrebelbase.reflection.jdk.JdkFieldAccessors;
import com.talnolio.jrebelbase.reflection.sun.SunFieldAccessors;

import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class FieldAccessors {

  /**
   * Field access depends on running Java version.
   * @param field
   *          field to get accessor for
   * @return returns reflect implementation specific field accessor
   */
  public static FieldAccess2 createAccessor(Field field, boolean accessible) {
    // Java 9 and later use the JDK-based accessors; older runtimes use the Sun-based ones.
    if(EnvironmentUtil.hasJava9()) {
      return JdkFieldAccessors.fieldFor(field, accessible);
    } else {
      return SunFieldAccessors.fieldFor(field, accessible);
    }
  }
  
  /**
   * Fallback accessor used where JRebel's own field access methods are not used.
   */
  public static FieldAccess2 createFallbackAccessor(Field field, boolean accessible) {
    if(EnvironmentUtil.hasJava9()) {
      return JdkFieldAccessors.fieldForFactory(field, accessible);
    } else {
      return SunFieldAccessors.fieldForFactory(field, accessible);
    }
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
