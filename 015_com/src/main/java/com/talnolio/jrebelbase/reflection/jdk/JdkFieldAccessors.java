/*
 * Builds FieldAccess2 wrappers around JDK-internal field accessors. The static block looks up the
 * JDK's newFieldAccessor(Field, boolean) factory method, whose class depends on the Java version,
 * and wraps it in a MethodAccessor so createFieldAccessor can call it directly. Below Java 15 it
 * also builds accessors to the isFinal and isReadOnly flags of the accessor implementations.
 * fieldFor goes through that path, while fieldForFactory asks the ReflectionFactory directly.
 */
package com.talnolio.jrebelbase.reflection.jdk;

import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.SecureReflection;
import com.talnolio.jrebelbase.reflection.FieldAccess2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import jdk.internal.reflect.FieldAccessor;
import jdk.internal.reflect.MethodAccessor;
import jdk.internal.reflect.ReflectionFactory;

import org.zeroturnaround.javarebel.IntegrationFactory;

public final class JdkFieldAccessors {

  /**
   * Set before the static block runs, because static initializers run in textual order and the
   * block needs this factory.
   */
  private static final ReflectionFactory  reflectionFactory = createReflectionFactory();

  private static MethodAccessor           methodAccessor;
  private static FieldAccessor            isFinalAccessor;
  private static FieldAccessor            isReadOnlyAccessor;

  static {
    try {

      // Below 18, newMethodAccessor takes only the Method. From 18 on it takes an extra boolean,
      // which is passed as false.
      if (RebelFlags.getJavaVersion() < 18) {
        Method factoryMethod = SecureReflection.findMethod(Class.forName("jdk.internal.reflect.UnsafeFieldAccessorFactory", false, null), "newFieldAccessor", new Class<?>[] {Field.class, boolean.class});
        methodAccessor = (MethodAccessor) SecureReflection.findMethod(ReflectionFactory.class, "newMethodAccessor", new Class<?>[] {Method.class}).invoke(reflectionFactory, factoryMethod);
      } else {
        Method factoryMethod = SecureReflection.findMethod(Class.forName("jdk.internal.reflect.MethodHandleAccessorFactory", false, null), "newFieldAccessor", new Class<?>[] {Field.class, boolean.class});
        methodAccessor = (MethodAccessor) SecureReflection.findMethod(ReflectionFactory.class, "newMethodAccessor", new Class<?>[] {Method.class, boolean.class}).invoke(reflectionFactory, factoryMethod, Boolean.FALSE);
      }

      if (RebelFlags.getJavaVersion() < 15) {
        // Runs while isFinalAccessor is still null, so these two bootstrap accessors skip the flag
        // clearing in createFieldAccessor.
        isFinalAccessor = createFieldAccessor(SecureReflection.findAccessibleField(Class.forName("jdk.internal.reflect.UnsafeFieldAccessorImpl", false, null), "isFinal"), false);
        isReadOnlyAccessor = createFieldAccessor(SecureReflection.findAccessibleField(Class.forName("jdk.internal.reflect.UnsafeQualifiedStaticFieldAccessorImpl", false, null), "isReadOnly"), false);
      } else {
        isFinalAccessor = null;
        isReadOnlyAccessor = null;
      }
    } catch (Exception e) {
      // Any lookup failure aborts class initialization, which leaves this class unusable.
      throw new IllegalStateException(e);
    }
  }

  private static ReflectionFactory createReflectionFactory() {
    // The security manager is lifted only around the factory lookup. The finally block restores it
    // even if the lookup throws.
    IntegrationFactory.getInstance().disableSecurityManager();
    try {
      return ReflectionFactory.getReflectionFactory();
    } finally {
      IntegrationFactory.getInstance().enableSecurityManager();
    }
  }

  private static FieldAccessor createFieldAccessor(Field field, boolean overrideFinalCheck) {
    try {
      // Below Java 15 the override flag is always true. For example, intern false passes true on
      // Java 11 but passes false on Java 17.
      FieldAccessor res = (FieldAccessor)methodAccessor.invoke(null, new Object[] {field, RebelFlags.getJavaVersion() < 15 ? true : overrideFinalCheck});
      if (isFinalAccessor != null && isReadOnlyAccessor != null && Modifier.isFinal(field.getModifiers())) {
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

  public static FieldAccess2 fieldFor(Field field, boolean intern) {
    return new JdkFieldAccessor(createFieldAccessor(field, intern));
  }

  public static FieldAccess2 fieldForFactory(Field field, boolean intern) {
    return new JdkFieldAccessor(reflectionFactory.newFieldAccessor(field, intern));
  }
}
