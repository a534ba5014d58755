/*
 * Reflection helpers for reload tooling: list a class's fields and methods as rows of plain
 * values, read and write declared fields by name, invoke methods or constructors described by a
 * signature string, and force reload checks. Listings run against the class version returned by
 * ReloadFacade.resolveClass and return null for classes the hooks don't report as registered.
 * Field accessors and invokeMethod call setAccessible, so private members work, and look only at
 * members declared on the given class. Two classes are loaded by name when this class initializes
 * and handed out by getObjectClass and getMarkerClass.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReflectionUtil {
  /**
   * Both class fields are set once in the static block; if either class is missing, the
   * IllegalStateException escapes the initializer and initialization of ReflectionUtil itself
   * fails.
   */
  private static final Class<?> objectClass;
  private static final Class<?> markerClass;
  static {
    objectClass = loadClassByName("com.talnolio.javarebel.asn");
    markerClass = loadClassByName("com.talnolio.javarebel.aso");
  }

  /**
   * Method which makes sure the class is loaded 
   */
  public static void init() {
  }
  
  /**
   * Wraps the checked exception so the static initializer can throw it; Class.forName here uses
   * this class's own loader and initializes the class it loads.
   */
  private static Class<?> loadClassByName(String transformedName) {
    try {
      return Class.forName(transformedName);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Each row holds name, type descriptor, modifiers as a decimal string, the reload-disabled flag
   * as "true" or "false", and the declaring class; a field declared private int count gives
   * modifiers "2". Returns null when the class is not registered, including when no hooks are set,
   * but a zero-length array when the class has no fields.
   */
  public static Object[][] getDeclaredFields(Class<?> clazz) throws Exception {
    List<Object[]> fields = new ArrayList<Object[]>();
    if (!ReloadFacade.isRegistered(clazz)) {
      return null;
    }
    // Read once, so every row of one call carries the same flag.
    boolean reloadDisabled = !ReloadFacade.isEnabled();
    // Fields come from the current version of the class, not from the Class object passed in.
    for (Field f : ReloadFacade.resolveClass(clazz).getDeclaredFields()) {
      String name = f.getName();
      String type = TypeDescriptor.getDescriptor(f.getType());
      String modifiers = String.valueOf(f.getModifiers());
      String disabled = String.valueOf(reloadDisabled);
      Object[] value = new Object[] { name, type, modifiers, disabled, f.getDeclaringClass() };
      fields.add(value);
    }

    return fields.toArray(new Object[0][0]);
  }

  /**
   * Finds only fields declared on declaringClass, not inherited ones, throwing
   * NoSuchFieldException otherwise; for a static field the instance argument is ignored.
   */
  public static Object getFieldValue(Class<?> declaringClass, Object instance, String fieldName) throws Exception {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    return f.get(instance);
  }

  /**
   * The typed getters follow Field's widening rules: getFieldLongValue works on an int field, but
   * getFieldIntValue on a long field throws IllegalArgumentException.
   */
  public static boolean getFieldBooleanValue(Class<?> declaringClass, Object instance, String fieldName)
      throws Exception {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    return f.getBoolean(instance);
  }

  public static byte getFieldByteValue(Class<?> declaringClass, Object instance, String fieldName) throws Exception {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    return f.getByte(instance);
  }

  public static char getFielCharValue(Class<?> declaringClass, Object instance, String fieldName) throws Exception {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    return f.getChar(instance);
  }

  public static float getFieldFloatValue(Class<?> declaringClass, Object instance, String fieldName) throws Exception {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    return f.getFloat(instance);
  }

  public static double getFieldDoubleValue(Class<?> declaringClass, Object instance, String fieldName) throws Exception {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    return f.getDouble(instance);
  }

  public static int getFieldIntValue(Class<?> declaringClass, Object instance, String fieldName) throws Exception {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    return f.getInt(instance);
  }

  public static long getFieldLongValue(Class<?> declaringClass, Object instance, String fieldName) throws Exception {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    return f.getLong(instance);
  }

  /**
   * The setters share the getters' lookup; setFieldValue unboxes a wrapper for a primitive field,
   * and a mismatched type throws IllegalArgumentException.
   */
  public static void setFieldValue(Class<?> declaringClass, Object instance, String fieldName, Object value)
      throws Exception {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    f.set(instance, value);
  }

  public static void setFieldBooleanValue(Class<?> declaringClass, Object instance, String fieldName, boolean value)
      throws Exception {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    f.setBoolean(instance, value);
  }

  public static void setFieldByteValue(Class<?> declaringClass, Object instance, String fieldName, byte value)
      throws Exception {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    f.setByte(instance, value);
  }

  public static void setFielCharValue(Class<?> declaringClass, Object instance, String fieldName, char value)
      throws Exception {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    f.setChar(instance, value);
  }

  public static void setFieldFloatValue(Class<?> declaringClass, Object instance, String fieldName, float value)
      throws Exception {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    f.setFloat(instance, value);
  }

  public static void setFieldDoubleValue(Class<?> declaringClass, Object instance, String fieldName, double value)
      throws Exception {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    f.setDouble(instance, value);
  }

  public static void setFieldIntValue(Class<?> declaringClass, Object instance, String fieldName, int value)
      throws Exception {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    f.setInt(instance, value);
  }

  public static void setFieldLongValue(Class<?> declaringClass, Object instance, String fieldName, long value)
      throws Exception {
    Field f = declaringClass.getDeclaredField(fieldName);
    f.setAccessible(true);
    f.setLong(instance, value);
  }

  /**
   * Rows have seven entries: the five of getDeclaredFields plus name and descriptor again at
   * indexes 5 and 6. Constructors come first under the name "<init>", so a class with one
   * constructor and two methods gives three rows with the constructor at index 0.
   */
  public static Object[][] getDeclaredMethods(Class<?> clazz) throws Exception {
    List<Object[]> methods = new ArrayList<Object[]>();
    if (!ReloadFacade.isRegistered(clazz)) {
      return null;
    }
    boolean reloadDisabled = !ReloadFacade.isEnabled();
    clazz = ReloadFacade.resolveClass(clazz);
    for (Constructor<?> c : clazz.getDeclaredConstructors()) {
      String name = "<init>";
      String descr = TypeDescriptor.getConstructorDescriptor(c);
      String modifiers = String.valueOf(c.getModifiers());
      String disabled = String.valueOf(reloadDisabled);
      Object[] value = new Object[] { name, descr, modifiers, disabled, c.getDeclaringClass(), name, descr };
      methods.add(value);
    }
    for (Method m : clazz.getDeclaredMethods()) {
      String name = m.getName();
      String descr = TypeDescriptor.getMethodDescriptor(m);
      String modifiers = String.valueOf(m.getModifiers());
      String disabled = String.valueOf(reloadDisabled);
      Object[] value = new Object[] { name, descr, modifiers, disabled, m.getDeclaringClass(), name, descr };
      methods.add(value);
    }
    return methods.toArray(new Object[0][0]);
  }

  /**
   * Only the argument types of methodSignature are used, resolved through declaringClass's loader.
   * A name MethodNames treats as a constructor creates a new instance and ignores the instance
   * argument.
   */
  public static Object invokeMethod(Class<?> declaringClass, Object instance, String methodName,
      String methodSignature, Object[] args) throws Throwable {
    Class<?>[] parameterTypes = resolveParameterTypes(TypeDescriptor.getArgumentTypes(methodSignature),
        declaringClass.getClassLoader());
    if (MethodNames.isConstructor(methodName)) {
      Constructor<?> c = declaringClass.getDeclaredConstructor(parameterTypes);
      c.setAccessible(true);
      try {
        return c.newInstance(args);
      } catch (InvocationTargetException e) {
        // Unwrapping rethrows the target's own exception, so callers see it as they would from a
        // direct call.
        throw e.getCause();
      }
    } else {
      Method method = declaringClass.getDeclaredMethod(methodName, parameterTypes);
      method.setAccessible(true);
      try {
        return method.invoke(instance, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }
  }

  /**
   * Forces a change check, then initializes the current version of the class inside a begin/end
   * reload bracket; endReload runs in finally so the bracket stays paired when Class.forName
   * throws. beginReload and endReload dereference ReloadFacade.hooks without a null check, so
   * hooks must be set.
   */
  public static void checkAndReload(Class<?> clazz) throws ClassNotFoundException {
    ReloaderFactory.getInstance().forceCheck();
    ReloadFacade.beginReload();
    try {
      ReloadFacade.pauseReloading();
      Class<?> resolveClass = ReloadFacade.resolveClass(clazz);
      Class.forName(resolveClass.getName(), true, resolveClass.getClassLoader());
    } finally {
      ReloadFacade.endReload();
    }
  }

  /**
   * Same steps in one bracket; the first class that fails stops the loop, leaving later classes
   * uninitialized.
   */
  public static void checkAndReload(Class<?>[] clazz) throws ClassNotFoundException {
    ReloaderFactory.getInstance().forceCheck();
    ReloadFacade.beginReload();
    try {
      ReloadFacade.pauseReloading();
      for (Class<?> c : clazz) {
        Class<?> resolveClass = ReloadFacade.resolveClass(c);
        Class.forName(resolveClass.getName(), true, resolveClass.getClassLoader());
      }
    } finally {
      ReloadFacade.endReload();
    }
  }

  /**
   * Eight primitive types; void is handled separately in resolveType.
   */
  private static final Class<?>[] primitiveTypes = new Class[] { boolean.class, byte.class, char.class, short.class,
      int.class, long.class, float.class, double.class };

  private static Class<?>[] resolveParameterTypes(TypeDescriptor[] parameterTypeNames, ClassLoader loader)
      throws ClassNotFoundException {
    Class<?>[] parameters = new Class[parameterTypeNames.length];
    for (int i = 0; i < parameterTypeNames.length; i++) {
      parameters[i] = resolveType(parameterTypeNames[i], loader);
    }
    return parameters;
  }

  /**
   * Recursive for arrays: the element type resolves first, then is wrapped once per dimension, so
   * a two-dimensional int array goes int, int[], int[][]. Object types use loader.loadClass, which
   * does not initialize the class.
   */
  private static Class<?> resolveType(TypeDescriptor parameterTypeName, ClassLoader loader) throws ClassNotFoundException {
    // sort 10: object type, 9: array type, 0: void
    if (parameterTypeName.getSort() == TypeDescriptor.OBJECT) {
      return loader.loadClass(parameterTypeName.getClassName());
    } else if (parameterTypeName.getSort() == TypeDescriptor.ARRAY) {
      Class<?> t = resolveType(parameterTypeName.getElementType(), loader);
      for (int i = 0; i < parameterTypeName.getDimensions(); i++) {
        t = Array.newInstance(t, 0).getClass();
      }
      return t;
    } else if (parameterTypeName.getSort() == TypeDescriptor.VOID) {
      return void.class;
    } else {
      return findPrimitiveType(parameterTypeName.getClassName());
    }
  }

  /**
   * The longest primitive name, boolean, has seven characters, so names over eight skip the scan;
   * any unmatched name gives null.
   */
  private static Class<?> findPrimitiveType(String name) {
    if (name.length() > 8) {
      return null;
    }
    for (int i = 0; i < primitiveTypes.length; i++) {
      if (primitiveTypes[i].getName().equals(name)) {
        return primitiveTypes[i];
      }
    }
    return null;
  }

  public static Class<?> getCurrentClass(Class<?> loadClass) throws ClassNotFoundException {
    return ReloadFacade.resolveClass(loadClass);
  }

  /**
   * Returns the class cached at initialization; the declared ClassNotFoundException is never
   * thrown by this method.
   */
  public static Class<?> getObjectClass() throws ClassNotFoundException {
    return objectClass;
  }

  public static Class<?> getMarkerClass() throws ClassNotFoundException {
    return markerClass;
  }
  
}
