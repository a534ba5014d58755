/*
 * Maps classes, fields, methods and constructors to their current reloaded versions, and reads,
 * writes and invokes members by name against those versions. Every mapping goes through
 * getCurrentClass, which leaves the input unchanged before the first reload, for null or
 * non-reloaded classes, and while forwarding is suspended. Member mappings look up the same-named
 * member in the current class and fall back to the original when none is found. The invoke helpers
 * walk the superclass chain, skipping VersionedBase and SharedStateObject, and re-convert
 * parameter types per class with ValueConverter before converting arguments and the return value.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.PrimitiveType;
import com.talnolio.javarebel.SecureReflection;
import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.jrebelbase.SharedStateObject;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.methodhandle.LookupFactory;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericDeclaration;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Contains methods for reflection after a reload.
 */
public class ReloadReflection {

  /**
   * Resolves the class through ValueConverter.convertClass with ret, then converts the parameter
   * types against that resolved class, so they match the version that was chosen.
   */
  public static ConvertedMemberRef convertArgsAndNameExact(Class<?> clazz, String name, Class<?>[] paramTypes, Class<?> ret) {
    clazz = ValueConverter.convertClass(clazz, ret);
    paramTypes = ValueConverter.convertParamTypes(paramTypes, clazz);
    
    return new ConvertedMemberRef(clazz, name, paramTypes);
  }

  public static ConvertedMemberRef convertArgsAndName(Class<?> clazz, String name, Class<?>[] paramTypes) {
    // Unlike the Exact variant, this resolves the class through getCurrentClass's checks.
    clazz = getCurrentClass(clazz);
    paramTypes = ValueConverter.convertParamTypes(paramTypes, clazz);
    
    return new ConvertedMemberRef(clazz, name, paramTypes);
  }

  public static ConvertedMemberRef convertArgsExact(Class<?> clazz, Class<?>[] paramTypes, Class<?> ret) {
    return convertArgsAndNameExact(clazz, null, paramTypes, ret);
  }

  public static ConvertedMemberRef convertArgs(Class<?> clazz, Class<?>[] paramTypes) {
    return convertArgsAndName(clazz, null, paramTypes);
  }

  /**
   * Returns the current version of a reloaded class.
   *
   * @param c  The class to look up
   * @return The current version, or {@code c} itself if there is none.
   */
  public static Class<?> getCurrentClass(Class<?> c) {
    if(ReloadState.beforeReload())
      return c;
    if (c == null || !VmAccess.isReloaded(c) || ForwardingFacade.isForwardingSuspended())
      return c;
    // VersionFacade may yield null, in which case the caller keeps the class it passed in.
    Class<?> current = VersionFacade.getCurrentClass(c);
    return current != null ? current : c;
  }

  /**
   * The version of {@code c} that {@code caller} sees, as the Exact convertArgs helpers resolve it.
   */
  public static Class<?> getCurrentClassExact(Class<?> c, Class<?> caller) {
    return ValueConverter.convertClass(c, caller);
  }

  /**
   * Maps a class or member to its current version.
   *
   * @param ae Annotated element
   * @return The current version of the element.
   */
  public static AnnotatedElement getCurrentAnnotatedElement(AnnotatedElement ae) {
    if (ReloadState.beforeReload()) {
      return ae;
    }
    if (ae instanceof Class<?>) {
      return getCurrentClass((Class<?>) ae);
    }
    if (ae instanceof Member) {
      return (AnnotatedElement) getCurrentMember((Member) ae);
    }
    // Any element that is neither a Class nor a Member, such as a Package or Parameter, is
    // returned unchanged.
    return ae;
  }

  /**
   * Maps a field, method or constructor to its current version.
   *
   * @param member Origin class member.
   * @return The current version of the member.
   */
  public static Member getCurrentMember(Member member) {
    if (ReloadState.beforeReload()) {
      return member;
    }
    // Members of lambda classes, and any member while forwarding is suspended, are never remapped.
    if (member == null || LambdaFacade.isLambdaClass(member.getDeclaringClass()) || ForwardingFacade.isForwardingSuspended()) {
      return member;
    }
    if (member instanceof Field) {
      return getCurrentField((Field) member);
    }
    if (member instanceof Method) {
      return getCurrentMethod((Method) member);
    }
    if (member instanceof Constructor<?>) {
      return getCurrentConstructor((Constructor<?>) member);
    }

    return member;
  }

  /**
   * The original's accessible flag is forwarded to each lookup in the current class.
   */
  private static boolean isAccessible(AccessibleObject ao) {
    return ao.isAccessible();
  }

  public static Field getCurrentField(Field og) {
    if (og == null) {
      return og;
    }
    Class<?> clazz = og.getDeclaringClass();
    if (!VmAccess.isReloaded(clazz)) {
      return og;
    }
    Class<?> nclazz = getCurrentClass(clazz);
    try {
      // A field that no longer exists in the current version raises NoSuchFieldException, which is
      // swallowed so the original field is returned.
      return clazz == nclazz ? og : SecureReflection.lookupField(isAccessible(og), nclazz, og.getName());
    } catch (NoSuchFieldException e) {
    }
    return og;
  }

  public static Method getCurrentMethod(Method og) {
    if (og == null) {
      return og;
    }
    Class<?> clazz = og.getDeclaringClass();

    if (!VmAccess.isReloaded(clazz)) {
      return og;
    }
    Class<?> nclazz = getCurrentClass(clazz);
    if ((clazz != nclazz)) {
      // The method is matched by name, return type and the original unconverted parameter types; a
      // null result falls back to the original.
      Method m = SecureReflection.lookupMethodWithReturn(isAccessible(og), nclazz, og.getName(), og.getReturnType(), og.getParameterTypes());
      if(m != null)
        return m;
    }
    return og;
  }

  public static Constructor<?> getCurrentConstructor(Constructor<?> og) {
    if (og == null) {
      return og;
    }
    Class<?> clazz = og.getDeclaringClass();
    if (!VmAccess.isReloaded(clazz)) {
      return og;
    }
    Class<?> nclazz = getCurrentClass(clazz);
    try{
      // Parameter types are converted against the new class before the lookup, so a missing
      // constructor falls back to the original.
      return clazz == nclazz ? og : SecureReflection.lookupConstructor(isAccessible(og), nclazz, ValueConverter.convertParamTypes(og.getParameterTypes(), nclazz));
    } catch (NoSuchMethodException e) {
    }
    return og;
  }

  /**
   * Maps a class, method or constructor to its current version.
   *
   * @param gd                      The Class, Constructor or Method object
   * @return Class, Constructor or Method object
   */
  public static GenericDeclaration getCurrentGenericDeclaration(GenericDeclaration gd) {
    if(ReloadState.beforeReload())
      return gd;
    if (gd instanceof Class<?>) {
      return getCurrentClass((Class<?>) gd);
    }
    if (gd instanceof Method) {
      return getCurrentMethod((Method) gd);
    }
    if (gd instanceof Constructor<?>) {
      return getCurrentConstructor((Constructor<?>) gd);
    }
    return gd;
  }

  public static Set<Object> getFullSet() {
    return fullSet;
  }

  /**
   * One shared ObjectSet instance, handed out by reference from getFullSet.
   */
  private static final Set<Object> fullSet = new ObjectSet();

  public static Object reflectNewInstance(Class<?> declaringClass, Class<?>[] types, Object[] args) throws Throwable {
    try {
      return SecureReflection.findAccessibleConstructor(declaringClass, types).newInstance(args);
    } catch (NoSuchMethodException e) {
    } catch (InvocationTargetException ite) {
      // The target's own exception is rethrown unwrapped; a missing constructor yields null
      // instead.
      throw ite.getCause();
    }
    return null;
  }

  public static Object reflectInvokeSpecial(Class<?> clazz, String name, Class<?>[] types, Class<?> returnType, Object target, Object[] params) throws Throwable {
    clazz = getCurrentClass(clazz);
    MethodHandles.Lookup lookup = LookupFactory.forClass(clazz);

    Method m = null;
    Class<?> special = clazz;
    // The first match walking up from the current class wins; types carries its conversion from
    // the previous class into the next one.
    while (m == null && special != null) {
      if (special != VersionedBase.class && special != SharedStateObject.class) {
        types = ValueConverter.convertParamTypes(types, special);
        m = findMethod(special, name, returnType, types);
      }
      special = special.getSuperclass();
    }
    if (m == null) {
      // try default methods

      special = null;
      Class<?> reload = clazz;

      // seen is shared across the whole walk, so an interface reached through several classes or
      // superinterfaces is searched once.
      Set<Class<?>> seen = new HashSet<Class<?>>();
      while (reload != null) {
        LinkedList<Class<?>> list = new LinkedList<Class<?>>();
        list.addAll(Arrays.asList(reload.getInterfaces()));
        while (!list.isEmpty()) {
          Class<?> iface = list.removeFirst();
          if (seen.add(iface)) { // not seen in this invocation yet
            Class<?>[] ftypes = ValueConverter.convertParamTypes(types, iface);
            Method dm = findMethod(iface, name, returnType, ftypes);
            // A later default replaces the chosen one only when its interface extends the chosen
            // one, so the most specific default wins. Example: a class implementing B and C, where
            // C extends B and both define a default m, first picks B.m, then C.m replaces it
            // because B.isAssignableFrom(C) is true.
            if (dm != null && dm.isDefault() && (special == null || special.isAssignableFrom(iface))) {
              // default method
              special = iface;
              m = dm;
              types = ftypes;
            } else {
              // still not found, let's look deeper
              list.addAll(Arrays.asList(iface.getInterfaces()));
            }
          }
        }
        reload = reload.getSuperclass();
      }
    }

    Object ret = null;
    if (m != null) {
      Object[] nparams = ValueConverter.convertArguments(params, types);
      // unreflectSpecial with clazz as the special caller gives invokespecial semantics, so
      // overrides below clazz are bypassed; it requires a lookup with private access to clazz,
      // which LookupFactory supplies.
      MethodHandle mh = lookup.unreflectSpecial(m, clazz).bindTo(target);
      // Converted arguments may be null, so an empty array is passed instead.
      ret = mh.invokeWithArguments(nparams != null ? nparams : new Object[0]);
      return ValueConverter.convertArgument(ret, returnType);
    }
    // Reached only when no method or default method matched, returning null.
    return ret;
  }

  public static Object reflectInvoke(Class<?> clazz, String name, Class<?>[] types, Class<?> returnType, Object target, Object[] params) throws Throwable {
    clazz = getCurrentClass(clazz);
    Method m = null;
    Class<?> special = clazz;
    // Unlike reflectInvokeSpecial, the call goes through Method.invoke, so normal virtual dispatch
    // applies on the target.
    while (special != null) {
      if (special != VersionedBase.class && special != SharedStateObject.class) {
        types = ValueConverter.convertParamTypes(types, special);
        m = findMethod(special, name, returnType, types);
        if (m != null) {
          Object[] nparams = ValueConverter.convertArguments(params, types);
          try {
            Object ret = m.invoke(target, nparams);
            return ValueConverter.convertArgument(ret, returnType);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        }
      }
      special = special.getSuperclass();
    }
    // Last resort via getMethod, which also finds public methods inherited from interfaces; if
    // that fails, null is returned.
    try {
      types = ValueConverter.convertParamTypes(types, clazz);
      m = clazz.getMethod(name, types);
      SecureReflection.makeAccessible(m);
      params = ValueConverter.convertArguments(params, types);
      Object ret = m.invoke(target, params);
      return ValueConverter.convertArgument(ret, returnType);
    } catch (NoSuchMethodException e) {
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    return null;
  }

  private static Method findMethod(Class<?> clazz, String name, Class<?> ret, Class<?>[] types) {
    // For names MemberFilter accepts, the return type is ignored and a missing method yields null
    // rather than an exception.
    if (!MemberFilter.isJaveleonMember(name)) {
      return SecureReflection.findAccessibleMethodWithReturn(clazz, name, ret, types);
    }
    try {
      return SecureReflection.findAccessibleMethod(clazz, name, types);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  private static Field findField(Class<?> clazz, String name, Class<?> type) throws NoSuchFieldException, SecurityException {
    Set<Class<?>> seen = new HashSet<Class<?>>();

    Class<?> reload = clazz;
    // Declared fields of each class below VersionedBase and of their interfaces are searched
    // first; getField is the fallback and may throw NoSuchFieldException.
    while (reload != null && reload != VersionedBase.class) {
      Field f = findFieldRecursive(seen, reload, name, type);
      if (f != null) {
        return f;
      }
      reload = reload.getSuperclass();
    }
    return clazz.getField(name);
  }

  private static Field findFieldRecursive(Set<Class<?>> seen, Class<?> clazz, String name, Class<?> type) throws NoSuchFieldException, SecurityException {
    for (Field f : SecureReflection.declaredFields(clazz)) {
      if (f.getName().equals(name)) {
        // Name and type must both match, so a same-named field whose type changed in a reload is
        // skipped.
        if (f.getType().equals(type)) {
          return f;
        }
      }
    }

    for (Class<?> iface : clazz.getInterfaces()) {
      if (seen.add(iface)) { // not seen in this invocation yet
        Field f = findFieldRecursive(seen, iface, name, type);
        if (f != null) {
          return f;
        }
      }
    }

    return null;
  }

  public static void reflectPutStatic(Object value, Class<?> clazz, String name, Class<?> type) {
    // A null instance makes the put target the static field.
    reflectPutField(null, value, clazz, name, type);
  }

  public static Object reflectGetStatic(Class<?> clazz, String name, Class<?> type) {
    return reflectGetField(null, clazz, name, type);
  }

  public static void reflectPutField(Object instance, Object value, Class<?> clazz, String name, Class<?> type) {
    try {
      clazz = getCurrentClass(clazz);
      Field f = findField(clazz, name, type);
      SecureReflection.makeAccessible(f);
      f.set(instance, value);
    } catch (Exception e) {
    }
  }

  public static Object reflectGetField(Object instance, Class<?> clazz, String name, Class<?> type) {
    try {
      clazz = getCurrentClass(clazz);
      Field f = findField(clazz, name, type);
      SecureReflection.makeAccessible(f);
      return ValueConverter.convertArgument(f.get(instance), type);
    } catch (Exception e) {
      // fall back to the default value of a primitive type, null otherwise
      PrimitiveType pt = PrimitiveType.fromClass(type);
      // For a primitive type the PrimitiveType default is returned, so callers never receive null
      // where a primitive is expected.
      return (pt != null ? pt.getDefaultValue() : null);
    }
  }

  /**
   * Returns the constructors original descriptor.
   */
  public static String getTrueConstructorDescriptor(Class<?>[] paramTypes) {
    // Null and empty parameter lists both give the no-argument void descriptor.
    if (paramTypes == null || paramTypes.length == 0) return "()V";
    TypeDescriptor[] descs = new TypeDescriptor[paramTypes.length];
    for (int i = 0; i < descs.length; i++) {
      descs[i] = TypeDescriptor.getType(paramTypes[i]);
    }
    // Each parameter class becomes a TypeDescriptor, and the result is built with a void return
    // type.
    return TypeDescriptor.getMethodDescriptor(TypeDescriptor.VOID_TYPE, descs);
  }

  public static boolean isAssignableFromAndNotReplacedByBridge(Method candidate, Method target) {
    Class<?> retOf = candidate.getReturnType();
    Class<?> retTo = target.getReturnType();
    // True when the candidate's return type is a supertype of the target's and either the
    // candidate is a bridge while the target is not, or the return types differ. Example: a
    // candidate returning Object and a target returning String gives true; equal return types on
    // two non-bridge methods give false.
    return retOf.isAssignableFrom(retTo) && ((candidate.isBridge() && !target.isBridge()) || !retOf.equals(retTo));
  }
}
