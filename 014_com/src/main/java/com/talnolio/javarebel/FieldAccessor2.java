/*
 * Reads and writes a reflected field through a field accessor built by the JDK's internal
 * reflection factory, and can write final fields by first clearing flags inside that accessor. The
 * static block resolves the factory method and the two flag fields once; any failure there is
 * rethrown as RuntimeException, so the class fails to initialize. Each get or set builds a new
 * accessor for the field. ensureLoaded does nothing itself; calling it only triggers the static
 * initializer.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import jdk.internal.reflect.FieldAccessor;
import jdk.internal.reflect.MethodAccessor;
import jdk.internal.reflect.ReflectionFactory;

public class FieldAccessor2 {

  static {
    // Classes are looked up with a null loader and initialize set to false, so they come from the
    // bootstrap loader and their static initializers are not run at this point.
    try {
      Class<?> c = Class.forName("sun.reflect.UnsafeFieldAccessorFactory", false, null);
      factoryAccessor = ReflectionFactory.getReflectionFactory().newMethodAccessor(c.getDeclaredMethod("newFieldAccessor", new Class[] { Field.class, Boolean.TYPE }));
      Class<?> fieldAccessClass = Class.forName("sun.reflect.UnsafeFieldAccessorImpl", false, null);
      finalFieldAccessor= newAccessor(findField(fieldAccessClass, "isFinal"));
      Class<?> staticFieldAccessClass = Class.forName("sun.reflect.UnsafeQualifiedStaticFieldAccessorImpl", false, null);
      staticFinalAccessor = newAccessor(findField(staticFieldAccessClass, "isReadOnly"));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static final MethodAccessor factoryAccessor;
  private static final FieldAccessor finalFieldAccessor;
  private static final FieldAccessor staticFinalAccessor;

  private static Field findField(Class<?> c, String name) throws NoSuchFieldException, SecurityException {
    Field f = c.getDeclaredField(name);
    // setAccessible is needed because the flag fields are not public; the accessors built from
    // them below are used to write those fields.
    f.setAccessible(true);
    return f;
  }

  private static FieldAccessor newAccessor(Field field) {
    try {
      // The factory method is static, hence the null receiver.
      return (FieldAccessor)factoryAccessor.invoke(null, new Object[] {field, true});
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object getValue(Field field, Object receiver) {
    return newAccessor(field).get(receiver);
  }

  public static void setValue(Field field, Object receiver, Object value) {
    int modifiers = field.getModifiers();
    FieldAccessor accessor = newAccessor(field);
    try {
      // Every final field needs the final flag cleared; a static final field also needs the
      // read-only flag cleared before set will write it.
      if (Modifier.isFinal(modifiers)) {
        // clear the accessor's read-only flags so that final fields can be written
        finalFieldAccessor.setBoolean(accessor, false);
        if (Modifier.isStatic(modifiers)) {
          staticFinalAccessor.setBoolean(accessor, false);
        }
      }
      accessor.set(receiver, value);
    } catch (IllegalAccessException e) {
      // The exception is logged and not rethrown, so the caller gets no sign that the write
      // failed.
      CoreLogger.getInstance("Core").errorEcho(e);
    }
  }

  public static void ensureLoaded() {}
}
