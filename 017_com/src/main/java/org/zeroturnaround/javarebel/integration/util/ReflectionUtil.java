/*
 * Reflection helpers built on java.lang.reflect. They invoke a method by name by picking the
 * single method across the class hierarchy whose arity and argument types fit. They read and write
 * fields by walking the superclass chain, look up members returning null instead of throwing, and
 * copy instance fields between objects. Access checks are lifted through setAccessible, run inside
 * a privileged block when a security manager is installed. Invocation failures surface as
 * RuntimeException, while getFieldValue and setFieldValue log the failure and return normally.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Utility class to access instances through Java reflection.
 */
public class ReflectionUtil {

  /**
   * Each fixed-arity overload just packs its arguments into an array; null arguments are allowed.
   */
  public static Object invoke(Object obj, String methodName, Object arg1, Object arg2, Object arg3) {
    return invokeByArgs(obj, methodName, new Object[] {arg1, arg2, arg3});
  }

  public static Object invoke(Object obj, String methodName, Object arg1, Object arg2) {
    return invokeByArgs(obj, methodName, new Object[] {arg1, arg2});
  }

  public static Object invoke(Object obj, String methodName, Object arg1) {
    return invokeByArgs(obj, methodName, new Object[] {arg1});
  }

  public static Object invoke(Object obj, String methodName) {
    return invokeByArgs(obj, methodName, new Object[0]);
  }

  /**
   * The lookup uses o's runtime class. Every checked exception, including
   * InvocationTargetException from the target method, is rethrown wrapped in a RuntimeException,
   * and a null o ends up wrapped the same way.
   */
  public static Object invokeByArgs(Object o, String methodName, Object... args) {
    try {
      Method method = findDeclaredMethod(o.getClass(), methodName, args);
      setAccessible(method);
      return method.invoke(o, args);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The receiver is null. findDeclaredMethod does not filter on static, so an instance method that
   * happens to match fails at invoke and is wrapped.
   */
  public static Object invokeStaticByArgs(Class<?> klass, String methodName, Object... args) {
    try {
      Method method = findDeclaredMethod(klass, methodName, args);
      setAccessible(method);
      return method.invoke(null, args);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Scans klass and then each superclass. Because subclasses come first, the signature set lets an
   * override hide the superclass method it overrides. Private methods skip that de-duplication, so
   * a private method plus a same-signature private method in a superclass becomes ambiguous.
   * Overloads fitting the same arguments are also ambiguous: foo(Object) and foo(String) both
   * accept "x".
   */
  public static Method findDeclaredMethod(Class<?> klass, String methodName, Object[] args) throws NoSuchMethodException {
    List<Method> methods = new ArrayList<Method>();
    Set<String> uniqMethods = new HashSet<String>();
    for (Class<?> aClass = klass; aClass != null; aClass = aClass.getSuperclass()) {
      Method[] ms = aClass.getDeclaredMethods();
      for (Method method : ms) {
        if (!method.getName().equals(methodName)) {
          continue;
        }
        if (!acceptsParameters(method, args)) {
          continue;
        }
        // The set's add returns false when a non-private method with the same signature was
        // already collected from a subclass.
        if (Modifier.isPrivate(method.getModifiers()) || uniqMethods.add(sig(method))) {
          methods.add(method);
        }
      }
    }
    if (methods.size() > 1) {
      throw new NoSuchMethodException("ambiguous match: " + methodName + " on class " + klass.getName());
    } else if (methods.isEmpty()) {
      throw new NoSuchMethodException("no such method: " + methodName + " on class " + klass.getName());
    } else {
      return methods.get(0);
    }
  }

  private static String sig(Method m) {
    // The key combines the method name with MiscUtil's string form of the parameter types.
    return m.getName() + MiscUtil.toString(m.getParameterTypes());
  }

  private static boolean acceptsParameters(Method m, Object[] args) {
    Class<?>[] parameterTypes = m.getParameterTypes();
    if (parameterTypes.length != args.length) {
      return false;
    }
    for (int i = 0; i < parameterTypes.length; i++) {
      // A null argument passes this check for any parameter type.
      if (args[i] != null && !parameterTypes[i].isInstance(args[i])) {
        if (!isBoxed(parameterTypes[i], args[i])) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * isInstance is always false for a primitive Class, so each primitive is mapped to its wrapper.
   * There is no widening: an Integer is rejected for a long parameter.
   */
  private static boolean isBoxed(Class<?> k, Object o) {
    if (boolean.class.equals(k)) {
      return o instanceof Boolean;
    } else if (byte.class.equals(k)) {
      return o instanceof Byte;
    } else if (char.class.equals(k)) {
      return o instanceof Character;
    } else if (short.class.equals(k)) {
      return o instanceof Short;
    } else if (int.class.equals(k)) {
      return o instanceof Integer;
    } else if (long.class.equals(k)) {
      return o instanceof Long;
    } else if (float.class.equals(k)) {
      return o instanceof Float;
    } else if (double.class.equals(k)) {
      return o instanceof Double;
    }
    return false;
  }

  /**
   * Returns null on failure, after logging. That null cannot be told apart from a missing field or
   * a field whose value is null.
   */
  public static Object getFieldValue(Object object, String fieldName) {
    try {
      return getFieldValue(object.getClass(), object, fieldName);
    } catch (Exception e) {
      LoggerFactory.getLogger("ReflectionUtil").error("Searching for " + MiscUtil.identityToString(object) + "." + fieldName + " but got:" + e.getMessage(), e);
    }
    return null;
  }

  public static Object getFieldValue(Class<?> klass, String fieldName) {
    try {
      return getFieldValue(klass, null, fieldName);
    } catch (Exception e) {
      LoggerFactory.getLogger("ReflectionUtil").error("Searching for " + klass.getName() + "." + fieldName + " but got:" + e.getMessage(), e);
    }
    return null;
  }

  /**
   * The first declaration found going upward wins, so a subclass field shadows a superclass field
   * of the same name. A null object reads a static field.
   */
  private static Object getFieldValue(Class<?> klass, Object object, String fieldName) throws IllegalArgumentException, IllegalAccessException {
    while (klass != null) {
      try {
        Field field = klass.getDeclaredField(fieldName);

        setAccessible(field);

        return field.get(object);
      } catch (NoSuchFieldException e) {
        klass = klass.getSuperclass();
      }
    }
    return null;
  }

  public static void setFieldValue(Object object, String fieldName, Object value) {
    setFieldValue(object, object.getClass(), fieldName, value);
  }

  public static void setFieldValueOrFail(Object object, String fieldName, Object value) throws Exception {
    setFieldValueOrFail(object, object.getClass(), fieldName, value);
  }

  public static void setFieldValue(Object object, Class<?> klass, String fieldName, Object value) {
    try {
      setFieldValueOrFail(object, klass, fieldName, value);
    } catch (Exception e) {
      LoggerFactory.getLogger("ReflectionUtil").error("Searching for " + MiscUtil.identityToString(object) + "." + fieldName + " but got:" + e.getMessage(), e);
    }
  }

  /**
   * Because klass is non-null, the loop runs at least once. A missing field therefore always
   * leaves lastException set, which is the exception from the topmost class searched.
   */
  public static void setFieldValueOrFail(Object object, Class<?> klass, String fieldName, Object value) throws Exception {
    if (klass == null) {
      throw new IllegalArgumentException("klass == null");
    }
    NoSuchFieldException lastException = null;
    while (klass != null) {
      try {
        Field field = klass.getDeclaredField(fieldName);

        setAccessible(field);

        field.set(object, value);
        return;
      } catch (NoSuchFieldException e) {
        lastException = e;
        klass = klass.getSuperclass();
      }
    }
    if (lastException != null) {
      throw lastException;
    }
  }

  public static void setAccessible(final AccessibleObject accessibleObject) {
    // With no security manager, setAccessible is called directly; otherwise it runs in a
    // privileged block.
    if (System.getSecurityManager() == null) {
      accessibleObject.setAccessible(true);
    } else {
      AccessController.doPrivileged(new PrivilegedAction<Void>() {
        public Void run() {
          accessibleObject.setAccessible(true);
          return null;
        }
      });
    }
  }

  /**
   * Returns null when the field is missing or the class cannot be linked. The field is made
   * accessible directly, not through the privileged helper.
   */
  public static Field getDeclaredField(Class<?> clazz, String fieldName) {
    try {
      Field field = clazz.getDeclaredField(fieldName);
      field.setAccessible(true);
      return field;
    } catch (NoClassDefFoundError e) {
      return null;
    } catch (SecurityException e) {
      return null;
    } catch (NoSuchFieldException e) {
      return null;
    }
  }

  public static Method getDeclaredMethod(Class<?> clazz, String methodName, Class<?>... params) {
    try {
      Method method = clazz.getDeclaredMethod(methodName, params);
      method.setAccessible(true);
      return method;
    } catch (SecurityException e) {
      return null;
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  /**
   * Unlike the field and method lookups, the constructor is returned without being made
   * accessible.
   */
  public static Constructor<?> getDeclaredConstructor(Class<?> clazz, Class<?>... params) {
    try {
      return clazz.getDeclaredConstructor(params);
    } catch (SecurityException e) {
      return null;
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  /**
   * Tries the names in order and returns the first that loads. If none load, it throws a
   * RuntimeException naming all of them.
   */
  public static Class<?> getClassForAnyName(ClassLoader cl, String[] classNames) {
    for (String className : classNames) {
      try {
        return cl.loadClass(className);
      } catch (ClassNotFoundException e) {
        // try another
      }
    }
    throw new RuntimeException("None of the following classes were found: " + Arrays.asList(classNames));
  }

  /**
   * Copies only fields declared on klass itself, not inherited ones. Static fields are skipped,
   * and final fields are copied only when the reloader reports klass as reloadable. The copy is
   * shallow, so src and dest share referenced objects.
   */
  public static void copyDeclaredFields(Class<?> klass, Object src, Object dest) {
    if (!klass.isInstance(src)) {
      throw new RuntimeException("src should be instance of klass");
    }
    if (!klass.isInstance(dest)) {
      throw new RuntimeException("dest should be instance of klass");
    }
    Field[] fields = klass.getDeclaredFields();
    for (Field field : fields) {
      if (!Modifier.isStatic(field.getModifiers())) {
        if (!Modifier.isFinal(field.getModifiers()) || ReloaderFactory.getInstance().isReloadableClass(klass)) {
          field.setAccessible(true);
          try {
            field.set(dest, field.get(src));
          } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
          } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
  }
}
