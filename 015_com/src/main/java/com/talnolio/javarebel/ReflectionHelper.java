package com.talnolio.javarebel;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

/**
 * Reflection lookups that are performed without the security manager.
 */
public class ReflectionHelper {

  /**
   * Returns the Class declared Methods.
   * 
   * @param clazz
   * @return declared methods of the class
   */
  public static Method[] getDeclaredMethods(final Class<?> clazz) {
    // Only methods declared by this class itself are returned, of any visibility; inherited ones
    // are not. The JDK does not specify the array order, so callers must not rely on it.
    return SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedAction<Method[]>)() -> clazz.getDeclaredMethods());
  }

  /**
   * Get a declared member method from the class.
   * 
   * @param clazz
   * @param name
   * @param parameterTypes
   * @return the declared method
   * @throws NoSuchMethodException if matching method could not be found
   */
  public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
    // Finds public and private methods alike but never searches superclasses. Unlike searchMethod,
    // the return type is not part of the match.
    return lookupMethod(false, clazz, name, parameterTypes);
  }

  /**
   * Lookup a declared member method from the class as with {@link #getMethod(Class, String, Class...)}.
   * The returned method is made accessible so it can be invoked without further steps. 
   * 
   * @param clazz
   * @param name
   * @param parameterTypes
   * @return the declared method, made accessible
   * @throws NoSuchMethodException if matching method could not be found
   */
  public static Method getMethodAccessible(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
    return lookupMethod(true, clazz, name, parameterTypes);
  }

  /**
   * Look up a declared public or private member method from the class, optionally
   * setting it accessible.
   * 
   * @param accessible
   * @param clazz
   * @param name
   * @param parameterTypes
   * @return the declared method
   * @throws NoSuchMethodException if matching method could not be found
   */
  public static Method lookupMethod(final boolean accessible, final Class<?> clazz, final String name, final Class<?>... parameterTypes)
      throws NoSuchMethodException {
    try {
      return SecurityController.doWithoutSecurityManager(
          (SecurityController.PrivilegedExceptionAction<Method>)() -> {
        // getDeclaredMethod throws NoSuchMethodException when nothing matches; it arrives here
        // wrapped in the PrivilegedActionException caught below.
        Method method = clazz.getDeclaredMethod(name, parameterTypes);
        if (accessible) {
          method.setAccessible(true);
        }
        return method;
      }
      );
    } catch (final SecurityController.PrivilegedActionException e) {
      // Unwrapped so callers see the same checked exception plain reflection would give. Any other
      // cause becomes an unchecked IllegalStateException.
      if (e.getCause() instanceof NoSuchMethodException) {
        throw (NoSuchMethodException)e.getCause();
      }
      throw new IllegalStateException(e);
    }
  }

  /**
   * Test if a declared method is present. The method is looked up and made accessible.
   * @param clazz
   * @param name
   * @param parameterTypes
   * @return true if the method is declared by the class
   */
  public static boolean hasMethod(Class<?> clazz,  String name, Class<?>... parameterTypes) {
    try {
      // Side effect: a method that is found is also left accessible. Failures other than a missing
      // method propagate as IllegalStateException instead of returning false.
      getMethodAccessible(clazz, name, parameterTypes);
      return true;
    } catch (final NoSuchMethodException e) {
      return false;
    }
  }

  /**
   * Finds a declared method by name, return type and parameter types.
   * 
   * @param clazz
   * @param name
   * @param returnType
   * @param parameterTypes
   * @return the matching method or null if none matches
   */
  public static Method findMethod(Class<?> clazz, String name, Class<?> returnType, Class<?>... parameterTypes) {
    return searchMethod(false, clazz, name, returnType, parameterTypes);
  }

  /**
   * As with {@link #findMethod} but the method is made accessible so it can be invoked
   * without further steps.
   * 
   * @param clazz
   * @param name
   * @param returnType
   * @param parameterTypes
   * @return the matching method or null if none matches
   */
  public static Method findMethodAccessible(Class<?> clazz, String name, Class<?> returnType, Class<?>... parameterTypes) {
    return searchMethod(true, clazz, name, returnType, parameterTypes);
  }

  /**
   * Scans the declared methods and returns the first whose name, parameter types and return type
   * all match, or null. Because the return type is compared, two methods with the same name and
   * parameters can be told apart.
   */
  public static Method searchMethod(boolean accessible, Class<?> clazz, String name, Class<?> returnType, Class<?>... parameterTypes) {
    for (Method method : getDeclaredMethods(clazz)) {
      Class<?>[] mpTypes = method.getParameterTypes();
      // A null parameterTypes matches only no-argument methods, and an empty array matches them
      // too through Arrays.equals. name and returnType must not be null.
      if (name.equals(method.getName())
          && (parameterTypes == null && mpTypes.length == 0 || Arrays.equals(parameterTypes, mpTypes))
          && returnType.equals(method.getReturnType())) {
        // Goes through makeAccessible, so this runs without the security manager, the same as the
        // lookup.
        if (accessible)
          makeAccessible(method);
        return method;
      }
    }
    return null;
  }

  /**
   * Returns the declared fields of the Class.
   * 
   * @param clazz
   * @return declared fields of the class
   */
  public static Field[] getDeclaredFields(final Class<?> clazz) {
    return SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedAction<Field[]>)() -> clazz.getDeclaredFields());
  }

  /**
   * Get a declared member field from the class.
   * 
   * @param clazz
   * @param name
   * @return the declared field
   * @throws NoSuchFieldException
   */
  public static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
    return lookupField(false, clazz, name);
  }

  /**
   * Get a declared member field from the class, made accessible.
   * 
   * @param clazz
   * @param name
   * @return the declared field, made accessible
   * @throws NoSuchFieldException
   */
  public static Field getFieldAccessible(Class<?> clazz, String name) throws NoSuchFieldException {
    return lookupField(true, clazz, name);
  }

  /**
   * Get a field declared in this class, optionally setting it accessible.
   * 
   * @param accessible
   * @param clazz
   * @param name
   * @return the declared field
   * @throws NoSuchFieldException
   */
  public static Field lookupField(final boolean accessible, final Class<?> clazz, final String name) throws NoSuchFieldException {
    try {
      return SecurityController.doWithoutSecurityManager(
          (SecurityController.PrivilegedExceptionAction<Field>)() -> {
        // Only fields declared by this class are found, never inherited ones.
        Field field = clazz.getDeclaredField(name);
        if (accessible) {
          field.setAccessible(true);
        }
        return field;
      }
      );
    } catch (final SecurityController.PrivilegedActionException e) {
      // Same unwrapping as lookupMethod: NoSuchFieldException stays checked, and everything else
      // becomes IllegalStateException.
      if (e.getCause() instanceof NoSuchFieldException) {
        throw (NoSuchFieldException)e.getCause();
      }
      throw new IllegalStateException(e);
    }
  }

  /**
   * Returns the declared constructors of the Class.
   * 
   * @param clazz
   * @return declared constructors of the class
   */
  public static Constructor<?>[] getDeclaredConstructors(final Class<?> clazz) {
    return SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedAction<Constructor<?>[]>)() -> clazz.getDeclaredConstructors());
  }

  /**
   * Get a declared constructor from the class.
   * 
   * @param <T>
   * @param clazz
   * @param parameterTypes
   * @return the declared constructor
   * @throws NoSuchMethodException
   */
  public static <T> Constructor<T> getConstructor(Class<T> clazz, Class<?>... parameterTypes)
      throws NoSuchMethodException {
    return lookupConstructor(false, clazz, parameterTypes);
  }

  /**
   * Get a declared constructor from the class, made accessible.
   * 
   * @param <T>
   * @param clazz
   * @param parameterTypes
   * @return the declared constructor, made accessible
   * @throws NoSuchMethodException
   */
  public static <T> Constructor<T> getConstructorAccessible(Class<T> clazz, Class<?>... parameterTypes)
      throws NoSuchMethodException {
    return lookupConstructor(true, clazz, parameterTypes);
  }

  /**
   * Lookup a declared, possibly private, constructor.
   * 
   * @param accessible
   * @param clazz
   * @param parameterTypes
   * @return the declared constructor
   * @throws NoSuchMethodException
   */
  public static <T> Constructor<T> lookupConstructor(final boolean accessible, final Class<T> clazz,
      final Class<?>... parameterTypes) throws NoSuchMethodException {
    try {
      return SecurityController.doWithoutSecurityManager(
          (SecurityController.PrivilegedExceptionAction<Constructor<T>>)() -> {
        Constructor<T> constructor = clazz.getDeclaredConstructor(parameterTypes);
        if (accessible) {
          constructor.setAccessible(true);
        }
        return constructor;
      }
      );
    } catch (final SecurityController.PrivilegedActionException e) {
      // The JDK also throws NoSuchMethodException for a missing constructor, so it is unwrapped
      // the same way as in lookupMethod.
      if (e.getCause() instanceof NoSuchMethodException) {
        throw (NoSuchMethodException)e.getCause();
      }
      throw new IllegalStateException(e);
    }
  }

  /**
   * Make accessible without the security manager.
   */
  public static void makeAccessible(final AccessibleObject object) {
    // PrivilegedAction has a result type, so the lambda must return a value; null stands in for
    // Void.
    SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedAction<Void>)() -> {
      object.setAccessible(true);
      return null;
    });
  }

}
