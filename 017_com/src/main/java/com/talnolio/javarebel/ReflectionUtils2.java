/*
 * Wraps reflective lookup and invocation. findMethod gives null for a missing method, invokeMethod
 * turns that null into a null result, and other reflection failures become RuntimeException.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils2 {

  public static Method findMethod(Class klass, String methodName, Class[] params) {
    try {
      // Only methods declared on klass itself are found, not inherited ones.
      return klass.getDeclaredMethod(methodName, params);
    } catch (SecurityException e) {
      throw new RuntimeException(e);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  public static Object invokeMethod(Method method, Object instance, Object[] params) {
    if (method == null) {
      return null;
    }
    try {
      return method.invoke(instance, params);
    } catch (IllegalArgumentException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }
}
