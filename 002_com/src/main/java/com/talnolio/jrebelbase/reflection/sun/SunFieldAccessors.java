/*
 * Creates field accessors through the sun.reflect internals. Four static finals are set in
 * declaration order, each depending on the ones above it: the ReflectionFactory, a MethodAccessor
 * wrapping UnsafeFieldAccessorFactory.newFieldAccessor, and accessors for the isFinal and
 * isReadOnly flags built through that wrapper. createUnsafeAccessor calls the wrapper and may
 * clear those flags on the result. createFactoryAccessor asks ReflectionFactory directly. Both
 * wrap the result in SunFieldAccessor.
 */
package com.talnolio.jrebelbase.reflection.sun;

import com.talnolio.javarebel.SecureReflection;
import com.talnolio.jrebelbase.reflection.FieldAccess2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.zeroturnaround.javarebel.IntegrationFactory;

import sun.reflect.FieldAccessor;
import sun.reflect.MethodAccessor;
import sun.reflect.ReflectionFactory;

/**
 * Utility to create different field accessors.
 * 
 */
public final class SunFieldAccessors {

  /**
   * Keep this order: moving a line above the field it depends on leaves that field null when it
   * runs, and the creation method then fails with IllegalStateException.
   */
  private static final ReflectionFactory reflectionFactory       = createReflectionFactory();
  private static final MethodAccessor    methodAccessor          = createMethodAccessor();
  private static final FieldAccessor     finalFlagAccessor       = createFinalFlagAccessor();
  private static final FieldAccessor     staticFinalFlagAccessor = createStaticFinalFlagAccessor();

  private static MethodAccessor createMethodAccessor() {
    try {
      Class<?> fa = Class.forName("sun.reflect.UnsafeFieldAccessorFactory", false, null);
      Method newFieldAccessor = SecureReflection.findMethod(fa, "newFieldAccessor", Field.class, boolean.class);
      return reflectionFactory.newMethodAccessor(newFieldAccessor);
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static FieldAccessor createFinalFlagAccessor() {
    try {
      // This is built while finalFlagAccessor and staticFinalFlagAccessor are still null, so no
      // flags are cleared on these two accessors themselves.
      return buildFieldAccessor(SecureReflection.findField(Class.forName("sun.reflect.UnsafeFieldAccessorImpl", false, null), "isFinal"), false);
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static FieldAccessor createStaticFinalFlagAccessor() {
    try {
      return buildFieldAccessor(SecureReflection.findField(Class.forName("sun.reflect.UnsafeQualifiedStaticFieldAccessorImpl", false, null), "isReadOnly"), false);
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static FieldAccessor buildFieldAccessor(Field field, boolean jdk14methodflag) {
    try {
      // The factory always receives true here, whatever jdk14methodflag holds; the receiver is
      // null because the wrapped method is static.
      FieldAccessor result = (FieldAccessor) methodAccessor.invoke(null, new Object[] {field, true});
      // jdk14methodflag only controls flag clearing. When it is true the accessor is returned as
      // made. When it is false and the field is final, isFinal is cleared, plus isReadOnly if the
      // field is also static.
      if (!jdk14methodflag && finalFlagAccessor != null && staticFinalFlagAccessor != null) {
        if (Modifier.isFinal(field.getModifiers())) {
          finalFlagAccessor.setBoolean(result, false);
          if (Modifier.isStatic(field.getModifiers())) {
            staticFinalFlagAccessor.setBoolean(result, false);
          }
        }
      }
      return result;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static ReflectionFactory createReflectionFactory() {
    // The security manager is re-enabled in finally even if the lookup throws.
    IntegrationFactory.getInstance().disableSecurityManager();
    try {
      return ReflectionFactory.getReflectionFactory();
    } finally {
      IntegrationFactory.getInstance().enableSecurityManager();
    }
  }

  public static FieldAccess2 createUnsafeAccessor(Field field, boolean overrideFinalCheck) {
    return new SunFieldAccessor(buildFieldAccessor(field, overrideFinalCheck));
  }

  public static FieldAccess2 createFactoryAccessor(Field field, boolean overrideFinalCheck) {
    return new SunFieldAccessor(reflectionFactory.newFieldAccessor(field, overrideFinalCheck));
  }

}
