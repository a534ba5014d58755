/*
 * Builds FieldAccess2 wrappers around sun.reflect field accessors. Four static finals are set up
 * in textual order: the ReflectionFactory, a MethodAccessor over
 * UnsafeFieldAccessorFactory.newFieldAccessor, and accessors to the isFinal and isReadOnly flags
 * of the accessor implementations. fieldFor calls the factory method through createFieldAccessor
 * and can clear those flags, while fieldForFactory uses the ReflectionFactory directly.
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

public final class SunFieldAccessors {

  private static final ReflectionFactory  reflectionFactory = createReflectionFactory();
  private static final MethodAccessor     methodAccessor    = createMethodAccessor();
  /**
   * Built while both flag accessors are still null, so createFieldAccessor skips the flag clearing
   * for these two accessors.
   */
  private static final FieldAccessor      isFinalAccessor   = createIsFinalAccessor();
  private static final FieldAccessor      isReadOnlyAccessor = createIsReadOnlyAccessor();

  private static MethodAccessor createMethodAccessor() {
    try {
      Method factoryMethod = SecureReflection.findMethod(Class.forName("sun.reflect.UnsafeFieldAccessorFactory", false, null), "newFieldAccessor", new Class<?>[] {Field.class, boolean.class});
      return reflectionFactory.newMethodAccessor(factoryMethod);
    } catch (Exception e) {
      // A failure here aborts static initialization of the class.
      throw new IllegalStateException(e);
    }
  }

  private static FieldAccessor createIsFinalAccessor() {
    try {
      return createFieldAccessor(SecureReflection.findField(Class.forName("sun.reflect.UnsafeFieldAccessorImpl", false, null), "isFinal"), false);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static FieldAccessor createIsReadOnlyAccessor() {
    try {
      return createFieldAccessor(SecureReflection.findField(Class.forName("sun.reflect.UnsafeQualifiedStaticFieldAccessorImpl", false, null), "isReadOnly"), false);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static FieldAccessor createFieldAccessor(Field field, boolean overrideFinalCheck) {
    try {
      // The boolean passed to the factory is always true here. overrideFinalCheck decides only
      // whether the flags are cleared below.
      FieldAccessor res = (FieldAccessor)methodAccessor.invoke(null, new Object[] {field, true});
      // Clearing happens only when overrideFinalCheck is false. fieldFor(f, false) on a static
      // final f clears both isFinal and isReadOnly, while fieldFor(f, true) leaves both set.
      if (!overrideFinalCheck && isFinalAccessor != null && isReadOnlyAccessor != null && Modifier.isFinal(field.getModifiers())) {
        // clear the accessor's final/read-only flags so that final fields can be set
        isFinalAccessor.setBoolean(res, false);
        if (Modifier.isStatic(field.getModifiers())) {
          isReadOnlyAccessor.setBoolean(res, false);
        }
      }
      
      return res;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static ReflectionFactory createReflectionFactory() {
    // The security manager is disabled only around the lookup. The finally block restores it even
    // on failure.
    IntegrationFactory.getInstance().disableSecurityManager();
    try {
      return ReflectionFactory.getReflectionFactory();
    } finally {
      IntegrationFactory.getInstance().enableSecurityManager();
    }
  }

  public static FieldAccess2 fieldFor(Field field, boolean intern) {
    return new SunFieldAccessor(createFieldAccessor(field, intern));
  }

  public static FieldAccess2 fieldForFactory(Field field, boolean intern) {
    return new SunFieldAccessor(reflectionFactory.newFieldAccessor(field, intern));
  }
}
