/*
 * Builds field accessors through the JDK's internal reflection classes, choosing the
 * implementation classes by Java version. The static initializer gets a ReflectionFactory with the
 * security manager briefly off. It then wraps the JDK's static newFieldAccessor(Field, boolean)
 * factory method in a MethodAccessor so the method can be called directly. Before Java 15 it also
 * builds accessors for the read-only flags inside the accessors it creates. createUnsafeAccessor
 * goes through the wrapped factory, createFactoryAccessor asks ReflectionFactory in the usual way,
 * and both wrap the result in JdkFieldAccessor.
 */
package com.talnolio.jrebelbase.reflection.jdk;

import com.talnolio.javarebel.SecureReflection;
import com.talnolio.javarebel.RebelFlags;
import com.talnolio.jrebelbase.reflection.FieldAccess2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import jdk.internal.reflect.FieldAccessor;
import jdk.internal.reflect.MethodAccessor;
import jdk.internal.reflect.ReflectionFactory;

import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * Utility to create different field accessors.
 *
 */
public final class JdkFieldAccessors {

  private static final ReflectionFactory reflectionFactory = createReflectionFactory();
  private static MethodAccessor          methodAccessor;
  private static FieldAccessor           finalFlagAccessor;
  private static FieldAccessor           staticFinalFlagAccessor;

  static {
    try {
      // Below 18 the unsafe-based factory is used; from 18 the method-handle factory is used, and
      // its newMethodAccessor takes an extra boolean, passed here as false. For example, Java 17
      // takes the first branch and Java 21 the second.
      if (RebelFlags.getJavaVersion() < 18) {
        
        Class<?> fa = Class.forName("jdk.internal.reflect.UnsafeFieldAccessorFactory", false, null);
        Method newFieldAccessor = SecureReflection.findMethod(fa, "newFieldAccessor", Field.class, boolean.class);
        methodAccessor = (MethodAccessor) SecureReflection.findMethod(ReflectionFactory.class, "newMethodAccessor", Method.class).invoke(reflectionFactory, newFieldAccessor);
      } else {
        
        
        Class<?> fa = Class.forName("jdk.internal.reflect.MethodHandleAccessorFactory", false, null);
        Method newFieldAccessor = SecureReflection.findMethod(fa, "newFieldAccessor", Field.class, boolean.class);
        methodAccessor = (MethodAccessor) SecureReflection.findMethod(ReflectionFactory.class, "newMethodAccessor", Method.class, boolean.class).invoke(reflectionFactory,
            newFieldAccessor, Boolean.FALSE);
      }

      // Before 15 the flag accessors are built here, while both flag fields are still null, so
      // buildFieldAccessor clears no flags on them. From 15 they stay null and no flag clearing
      // happens at all.
      if (RebelFlags.getJavaVersion() < 15) {
        
        finalFlagAccessor = buildFieldAccessor(SecureReflection.findAccessibleField(Class.forName("jdk.internal.reflect.UnsafeFieldAccessorImpl", false, null), "isFinal"),
            false);
        staticFinalFlagAccessor = buildFieldAccessor(
            SecureReflection.findAccessibleField(Class.forName("jdk.internal.reflect.UnsafeQualifiedStaticFieldAccessorImpl", false, null), "isReadOnly"), false);
      } else {
        
        finalFlagAccessor = null;
        staticFinalFlagAccessor = null;
      }

    } catch (Exception ex) {
      // Any lookup failure fails class initialization, so no accessor is ever created from a
      // half-initialized state.
      throw new IllegalStateException(ex);
    }
  }

  private static ReflectionFactory createReflectionFactory() {
    // The finally block turns the security manager back on even when getReflectionFactory throws.
    IntegrationFactory.getInstance().disableSecurityManager();
    try {
      return ReflectionFactory.getReflectionFactory();
    } finally {
      IntegrationFactory.getInstance().enableSecurityManager();
    }
  }

  private static FieldAccessor buildFieldAccessor(Field field, boolean jdk14methodflag) {
    try {
      // Before 15 the factory always receives true and the given flag is ignored; from 15 it
      // receives the flag unchanged. The receiver is null because newFieldAccessor is static.
      FieldAccessor result = (FieldAccessor) methodAccessor.invoke(null, new Object[] {field, RebelFlags.getJavaVersion() < 15 ? true : jdk14methodflag});
      if (finalFlagAccessor != null && staticFinalFlagAccessor != null) {
        // For a final field the new accessor's isFinal flag is cleared, and for a static final
        // field its isReadOnly flag as well.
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

  public static FieldAccess2 createUnsafeAccessor(Field field, boolean overrideFinalCheck) {
    return new JdkFieldAccessor(buildFieldAccessor(field, overrideFinalCheck));
  }

  public static FieldAccess2 createFactoryAccessor(Field field, boolean overrideFinalCheck) {
    return new JdkFieldAccessor(reflectionFactory.newFieldAccessor(field, overrideFinalCheck));
  }
  
}
