/*
 * Maps classes and reflective members to their newest reloaded versions and performs reflective
 * calls and field access that tolerate missing members. The getCurrent methods return their input
 * unchanged in three cases: before the first reload, for classes GetDefiningClass does not report
 * as reloaded, and when a lookup in the new class fails. Member lookups convert parameter types
 * against the new class with CastConverter. The reflect helpers make members accessible and return
 * null or a primitive default on lookup or access failures. Exceptions thrown by invoked code are
 * rethrown unwrapped.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.javarebel.PrimitiveType;
import com.talnolio.jrebelbase.GetDefiningClass;
import com.talnolio.jrebelbase.VersionedObject;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.TypeVariable;

/**
 * Class designed to encapsulate reflection calls and convert the class names of arguments/.class calls etc into
 * ones contemporary with the current app.class version.
 */
public class ReloadAwareReflection {

  public static boolean honourAccessible = true;


  /**
   * Converts clazz with CastConverter.convertClass relative to outFacing instead of through
   * getCurrentClass. It then converts the parameter types against that result and carries the key
   * through unchanged.
   */
  public static ConvertedMemberRef convertArgsAndNameExact(Class<?> clazz, String key, Class<?>[] args, Class<?> outFacing) {
    Class<?> current = CastConverter.convertClass(clazz, outFacing);
    return new ConvertedMemberRef(current, key, CastConverter.convertParamTypes(args, current));
  }

  /**
   * Resolves the newest class with getCurrentClass and converts the arguments against it, so the
   * returned ref can be used for lookups on that class.
   */
  public static ConvertedMemberRef convertArgsAndName(Class<?> clazz, String key, Class<?>[] args) {
    Class<?> current = getCurrentClass(clazz);
    return new ConvertedMemberRef(current, key, CastConverter.convertParamTypes(args, current));
  }

  /**
   * Same as convertArgsAndNameExact, with a null member name.
   */
  public static ConvertedMemberRef convertArgsExact(Class<?> clazz, Class<?>[] args, Class<?> outFacing) {
    return convertArgsAndNameExact(clazz, null, args, outFacing);
  }

  public static ConvertedMemberRef convertArgs(Class<?> clazz, Class<?>[] args) {
    return convertArgsAndName(clazz, null, args);
  }

  /**
   * Falls back to clazz itself before the first reload, when the class is not reported as
   * reloaded, and when VersionFacade has no current class for it.
   */
  public static Class<?> getCurrentClass(Class<?> clazz) {
    if (ReloadState.beforeReload()) {
      return clazz;
    }
    if (!GetDefiningClass.isReloaded(clazz)) {
      return clazz;
    }
    Class<?> current = VersionFacade.getCurrentClass(clazz);
    if (current == null) {
      return clazz;
    }
    return current;
  }

  /**
   * Classes and members are redirected to their current versions, and any other element is
   * returned unchanged.
   */
  public static AnnotatedElement getCurrentAnnotatedElement(AnnotatedElement elem) {
    if (ReloadState.beforeReload()) {
      return elem;
    }
    if (elem instanceof Class) {
      return getCurrentClass((Class<?>)elem);
    }

    if (elem instanceof Member) {
      return (AnnotatedElement)getCurrentMember((Member)elem);
    }
    return elem;
  }

  /**
   * Only fields, methods and constructors are mapped, and any other member kind is returned as it
   * is.
   */
  public static Member getCurrentMember(Member elem) {
    if (ReloadState.beforeReload()) {
      return elem;
    }

    if (elem instanceof Field) {
      return getCurrentField((Field)elem);
    }

    if (elem instanceof Method) {
      return getCurrentMethod((Method)elem);
    }

    if (elem instanceof Constructor) {
      return getCurrentConstructor((Constructor<?>)elem);
    }
    return elem;
  }

  /**
   * Looks up a field with the same name in the current class without checking its type. Any lookup
   * failure, such as the field being gone from the new class, returns the old field.
   */
  static Field getCurrentField(Field from) {
    final Class<?> cls = from.getDeclaringClass();
    if (!GetDefiningClass.isReloaded(cls)) {
      return from;
    }
    Class<?> newCls = getCurrentClass(cls);
    try {
      if (cls == newCls) {
        return from;
      } else {
        return newCls.getDeclaredField(from.getName());
      }
    } catch (Exception e) {
      return from;
    }
  }

  static Method getCurrentMethod(Method from) {
    final Class<?> cls = from.getDeclaringClass();
    if (!GetDefiningClass.isReloaded(cls)) {
      return from;
    }
    Class<?> newCls = getCurrentClass(cls);
    try {
      if (cls == newCls) {
        return from;
      } else {
        // Old parameter types are first converted against newCls, because getDeclaredMethod
        // matches parameter types by Class identity.
        return newCls.getDeclaredMethod(from.getName(), CastConverter.convertParamTypes(from.getParameterTypes(), newCls));
      }
    } catch (Exception e) {
      return from;
    }
  }

  /**
   * Constructors follow the same rule as methods: converted parameter types, and the old
   * constructor when the lookup fails.
   */
  static Constructor<?> getCurrentConstructor(Constructor<?> from) {
    final Class<?> cls = from.getDeclaringClass();
    if (!GetDefiningClass.isReloaded(cls)) {
      return from;
    }
    Class<?> newCls = getCurrentClass(cls);
    try {
      if (cls == newCls) {
        return from;
      } else {
        return newCls.getDeclaredConstructor(CastConverter.convertParamTypes(from.getParameterTypes(), newCls));
      }
    } catch (Exception e) {
      return from;
    }
  }

  /**
   * Type parameters are read from the current version, so a reloaded generic declaration reports
   * its new type variables.
   */
  public static TypeVariable<?>[] getTypeParameters(GenericDeclaration from) {
    from = getCurrentGenericDeclaration(from);
    return from.getTypeParameters();
  }

  public static GenericDeclaration getCurrentGenericDeclaration(GenericDeclaration from) {
    if (ReloadState.beforeReload()) {
      return from;
    }
    if (from instanceof Class) {
      return getCurrentClass((Class<?>)from);
    }
    if (from instanceof Method) {
      return getCurrentMethod((Method)from);
    }
    if (from instanceof Constructor) {
      return getCurrentConstructor((Constructor<?>)from);
    }
    return from;
  }


  /**
   * Only constructors declared directly on clazz are found, and each is forced accessible. A
   * missing constructor or an access failure yields null. An exception thrown by the constructor
   * itself is rethrown after being unwrapped from InvocationTargetException.
   */
  public static Object reflectNewInstance(Class<?> clazz, Class<?>[] args, Object[] values) throws Throwable {
    try {
      Constructor<?> ctr = clazz.getDeclaredConstructor(args);
      ctr.setAccessible(true);
      return ctr.newInstance(values);
    } catch (NoSuchMethodException e) {
      return null;
    } catch (InvocationTargetException e) {
      throw e.getCause();
    } catch (IllegalAccessException e) {
      return null;
    }
  }

  /**
   * Only methods declared directly on clazz are found. A null result can mean a missing method, an
   * access failure or a real null return. Exceptions thrown by the method are rethrown unwrapped.
   */
  public static Object reflectInvoke(Class<?> clazz, String name, Class<?>[] argTypes, Class<?> returnType, Object target, Object[] values) throws Throwable {
    try {
      Method m = clazz.getDeclaredMethod(name, argTypes);
      m.setAccessible(true);
      return m.invoke(target, values);
    } catch (NoSuchMethodException e) {
      return null;
    } catch (InvocationTargetException e) {
      throw e.getCause();
    } catch (IllegalAccessException e) {
      return null;
    }
  }


  /**
   * Searches in and then its superclasses for a field that matches both the name and the exact
   * type. In the starting class a private field is accepted when allowInherits is true, but each
   * superclass is searched with false. For example, a private int field x in a superclass is not
   * found from the subclass. The search returns null once the next superclass would be
   * VersionedObject, which is itself never searched.
   */
  private static Field findField(Class<?> in, String name, Class<?> t, boolean allowInherits) {
    Field[] fields = in.getDeclaredFields();
    for (Field f : fields) {
      if (f.getName().equals(name) && f.getType().equals(t)) {
        // Non-private fields always match, and private ones match only where allowInherits is set.
        if (!Modifier.isPrivate(f.getModifiers()) || allowInherits) {
          return f;
        }
      }
    }
    Class<?> parent = in.getSuperclass();
    if (parent == VersionedObject.class) {
      return null;
    } else {
      return findField(parent, name, t, false);
    }
  }

  public static void reflectPutStatic(Object value, Class<?> clazz, String name, Class<?> t) {
    reflectPutField(null, value, clazz, name, t);
  }

  public static Object reflectGetStatic(Class<?> clazz, String name, Class<?> t) {
    return reflectGetField(null, clazz, name, t);
  }

  /**
   * The put fails silently: a field that is not found, or any failure to set it, throws inside the
   * try and the exception is swallowed.
   */
  public static void reflectPutField(Object inst, Object value, Class<?> clazz, String name, Class<?> t) {
    try {
      Field f = findField(clazz, name, t, true);
      f.setAccessible(true);
      f.set(inst, value);
    } catch (Exception e) {
    }
  }

  public static Object reflectGetField(Object inst, Class<?> clazz, String name, Class<?> t) {
    try {
      Field f = findField(clazz, name, t, true);
      f.setAccessible(true);
      return f.get(inst);
    } catch (Exception e) {
      // When the field cannot be found or read, the result is the default value of t if
      // PrimitiveType recognises t as primitive, and null otherwise.
      PrimitiveType prim = PrimitiveType.fromClass(t);
      return prim == null ? null : prim.getDefaultValue();
    }
  }


  /**
   * Builds a method descriptor with a void return for the given constructor parameter types,
   * returning ()V for null or empty input.
   */
  public static String getTrueConstructorDescriptor(Class<?>[] params) {
    if (params == null || params.length == 0) {
      return "()V";
    }
    TypeDescriptor[] argTypes = new TypeDescriptor[params.length];
    for (int i = 0; i < argTypes.length; ++i) {
      argTypes[i] = TypeDescriptor.getType(params[i]);
    }
    return TypeDescriptor.getMethodDescriptor(TypeDescriptor.VOID_TYPE, argTypes);
  }

  /**
   * True when beingAssigned is a subtype of assigner and the replacement does not turn a
   * non-bridge method into a bridge. If old is a bridge, any nw is accepted. If old is not a
   * bridge, nw must not be one either.
   */
  public static boolean isAssignableFromAndNotReplacedByBridge(
      Class<?> assigner, Class<?> beingAssigned,
      Method old, Method nw
  ) {
    return assigner.isAssignableFrom(beingAssigned) && (old.isBridge() || !nw.isBridge());
  }
}
