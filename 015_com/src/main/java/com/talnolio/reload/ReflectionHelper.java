/*
 * Thin static wrappers over Class reflection: the declared variants return the class's own members
 * at any access level, while the others return public members, inherited ones included.
 */
package com.talnolio.reload;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionHelper {
  public static Method[] getDeclaredMethodsOf(Class<?> clazz) {
    return clazz.getDeclaredMethods();
  }

  public static Method[] getMethodsOf(Class<?> clazz) {
    return clazz.getMethods();
  }

  public static Field[] getDeclaredFieldsOf(Class<?> clazz) {
    return clazz.getDeclaredFields();
  }

  public static Field[] getFieldsOf(Class<?> clazz) {
    return clazz.getFields();
  }
}
