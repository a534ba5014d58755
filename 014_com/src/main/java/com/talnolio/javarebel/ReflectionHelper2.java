/*
 * Maps reflective objects onto the current version of their class after a reload, and runs
 * reflective calls by name. getCurrentClass is the base step: before the first reload it returns
 * its argument, afterwards the current version from VersionResolver. Fields, methods and
 * constructors are then looked up again in that class, with parameter types converted to it, and
 * the old member is returned whenever that fails. The reflect* methods look members up directly on
 * the given class and rethrow a target's own exception unwrapped. They give null, or a primitive
 * default, when a member is missing or inaccessible.
 */
package com.talnolio.javarebel;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.TypeVariable;

public class ReflectionHelper2 {
  
  public static boolean honourAccessible = true;
  
  /**
   * Resolves the current version of the class and converts the parameter types to it.
   * 
   * @param src
   * @param name
   * @param params
   * @return class, name and converted parameter types
   */
  public static MethodSignature2 convertArgsAndName(Class<?> src, String name, Class<?>[] params) {
    // The name passes through unchanged and is null when called from convertArgs.
    Class<?> dest = getCurrentClass(src);
    return new MethodSignature2(dest, name, ObjectConverter.convertClasses(params, dest));
  }

  /**
   * Same as convertArgsAndName without a name.
   * 
   * @param src
   * @param params
   * @return class and converted parameter types
   */
  public static MethodSignature2 convertArgs(Class<?> src, Class<?>[] params) {
    return convertArgsAndName(src, null, params);
  }
  
  public static Class<?> getCurrentClass(Class<?> cls) {
    if (ReloadState.beforeReload()) {
      return cls;
    }
    Class<?> modified = VersionResolver.getCurrentClass(cls);
    // A null current version falls back to the given class.
    return modified != null ? modified : cls;
  }

  public static AnnotatedElement getCurrentAnnotatedElement(AnnotatedElement el) {
    if (ReloadState.beforeReload()) {
      return el;
    }
    if (el instanceof Class) {
      return getCurrentClass((Class<?>)el);
    } else if (el instanceof Field) {
      return resolveField((Field)el);
    } else if (el instanceof Method) {
      return resolveMethod((Method)el);
    } else if (el instanceof Constructor) {
      return resolveConstructor((Constructor<?>)el);
    }
    // Any other AnnotatedElement kind is returned as is.
    return el;
  }
  
  private static Field resolveField(Field in) {
    Class<?> cls = in.getDeclaringClass();
    Class<?> cls2 = getCurrentClass(cls);
    try {
      // The same class means no newer version exists, so the original field is kept. A name
      // missing from the new version also returns the original.
      if (cls == cls2) {
        return in;
      }
      return cls2.getDeclaredField(in.getName());
    } catch (Exception e) {
      return in;
    }
  }
  
  private static Method resolveMethod(Method in) {
    Class<?> cls = in.getDeclaringClass();
    Class<?> cls2 = getCurrentClass(cls);
    try {
      if (cls == cls2) {
        return in;
      }
      Class<?>[] params = in.getParameterTypes();
      // Parameter types are converted to the new version before matching, because they may
      // themselves be reloaded classes.
      return cls2.getDeclaredMethod(in.getName(), ObjectConverter.convertClasses(params, cls2));
    } catch (Exception e) {
      return in;
    }
  }
  
  private static Constructor<?> resolveConstructor(Constructor<?> in) {
    Class<?> cls = in.getDeclaringClass();
    Class<?> cls2 = getCurrentClass(cls);
    try {
      if (cls == cls2) {
        return in;
      }
      Class<?>[] params = in.getParameterTypes();
      return cls2.getDeclaredConstructor(ObjectConverter.convertClasses(params, cls2));
    } catch (Exception e) {
      return in;
    }
  }
  
  public static TypeVariable<?>[] getTypeParameters(GenericDeclaration obj) {
    GenericDeclaration obj2 = getCurrentGenericDeclaration(obj);
    // Type parameters come from the current version, so they reflect a reloaded declaration.
    return obj2.getTypeParameters();
  }
  
  public static GenericDeclaration getCurrentGenericDeclaration(GenericDeclaration obj) {
    if (ReloadState.beforeReload()) {
      return obj;
    }
    if (obj instanceof Class) {
      return getCurrentClass((Class<?>)obj);
    } else if (obj instanceof Method) {
      return resolveMethod((Method)obj);
    } else if (obj instanceof Constructor) {
      return resolveConstructor((Constructor<?>)obj);
    }
    return obj;
  }

  public static Object reflectNewInstance(Class<?> cls, Class<?>[] params, Object[] args) throws Throwable {
    try {
      Constructor<?> c = cls.getDeclaredConstructor(params);
      c.setAccessible(true);
      return c.newInstance(args);
    } catch (NoSuchMethodException e) {
    } catch (InvocationTargetException e) {
      throw e.getCause();
    } catch (IllegalAccessException e) {
    }
    return null;
  }

  public static Object reflectInvoke(Class<?> cls, String name, 
      Class<?>[] paramTypes, Class<?> returnType, Object instance, Object[] args) throws Throwable {
    try {
      Method m = cls.getDeclaredMethod(name, paramTypes);
      m.setAccessible(true);
      return m.invoke(instance, args);
    } catch (NoSuchMethodException e) {
    } catch (InvocationTargetException e) {
      // The exception thrown by the invoked method is rethrown itself. A missing method or denied
      // access returns null, and returnType is never consulted.
      throw e.getCause();
    } catch (IllegalAccessException e) {
    }
    return null;
  }
  
  /**
   * Matches name and exact type. Private fields qualify only in the first class searched when priv
   * is true; superclasses are searched with priv false. The walk stops with null at Reloadable.
   * Example: a private field x in superclass A of owner B is not found, but a protected x is.
   */
  private static Field findDeclaredField(Class<?> owner, String field, Class<?> type, boolean priv) {
    Field[] fields = owner.getDeclaredFields();
    for (Field f: fields) {
      if (f.getName().equals(field) && f.getType().equals(type) 
          && (!AccessFlags.isPrivate(f.getModifiers()) || priv)) {
        return f;
      }
    }
    // Continue in the superclass, skipping private fields there, up to Reloadable.
    Class<?> suberCls = owner.getSuperclass();
    if (suberCls == Reloadable.class) {
      return null;
    }
    return findDeclaredField((Class<?>)suberCls, field, type, false);
  }
  
  public static void reflectPutStatic(Object obj, Class<?> owner, String field, Class<?> type) {
    reflectPutField(null, obj, owner, field, type);
  }
  
  public static Object reflectGetStatic(Class<?> owner, String field, Class<?> type) {
    return reflectGetField(null, owner, field, type);
  }
  
  public static void reflectPutField(Object inst, Object obj, Class<?> owner, String field, Class<?> type) {
    try {
      // When no field matches, f is null, and the resulting exception is caught, so the put has no
      // effect.
      Field f = findDeclaredField(owner, field, type, true);
      f.setAccessible(true);
      f.set(inst, obj);
    } catch (Exception ignore) {
    }
  }

  public static Object reflectGetField(Object inst, Class<?> owner, String field, Class<?> type) {
    try {
      Field f = findDeclaredField(owner, field, type, true);
      f.setAccessible(true);
      return f.get(inst);
    } catch (Exception e) {
      // On failure, a primitive type gets its default value from PrimitiveType; any other type
      // gets null.
      PrimitiveType pt = PrimitiveType.fromClass(type);
      if (pt != null) return pt.getDefaultValue();
    }
    return null;
  }
}
