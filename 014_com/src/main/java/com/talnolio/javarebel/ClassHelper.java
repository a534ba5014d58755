/*
 * Reflection-style class operations that take reloaded class versions into account. Several
 * methods first swap a class for its current version through VersionResolver, or strip a registry
 * marker from a name, before making the standard java.lang.Class call. Results depend on
 * ReloadState and on module registration, so the same call can give different answers before and
 * after the first reload.
 */
package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

import java.lang.reflect.Type;

public class ClassHelper {	  
  public static boolean isAssignableFrom(Class<?> c1, Class<?> c2) {
    // A class with no defining reload module takes the plain JDK check. Otherwise both sides are
    // replaced by their current versions, so the check runs between current versions rather than
    // the versions passed in.
    if (GetDefiningClass.getDefiningReloadModule(c2) == null) {
      return c1.isAssignableFrom(c2);
    }
    c2 = VersionResolver.getCurrentClass(c2);
    return VersionResolver.getCurrentClass(c1).isAssignableFrom(c2);
  }
  
  public static Object cast(Class<?> clazz, Object o) throws ClassCastException {
    // The checking path applies only after the first reload and only while the class-cast check
    // feature is on. On a ClassCastException it calls checkClassCastException, which may throw
    // itself, then retries the same conversion once; a second failure propagates.
    if (!ReloadState.beforeReload() && FeatureSettings.isCheckClassCast()) {
      try {
        return clazz.cast(ObjectConverter.convertArgument(o, clazz));
      } catch (ClassCastException e) {
        ObjectConverter.checkClassCastException(clazz, o);
        return clazz.cast(ObjectConverter.convertArgument(o, clazz));
      }
    } else {
      return clazz.cast(ObjectConverter.convertArgument(o, clazz));
    }
  }
  
  public static ClassLoader getClassLoader(Class<?> clazz) {
    return clazz.getClassLoader();
  }

  public static ClassLoader getOriginClassLoader(ClassLoader classLoader) {
    return (ClassLoader)VersionResolver.getOrigin(classLoader);
  }
  
  public static boolean isInstance(Class<?> parent, Object o) {
    if (parent == null) throw new NullPointerException();
    return o != null && isAssignableFrom(parent, o.getClass());
  }
  
  public static Class<?> getSuperclass(Class<?> clazz) {
    Class<?> superclass = VersionResolver.getCurrentClass(clazz).getSuperclass();
    // When the direct superclass is Reloadable or MetaBaseObject, Object is reported instead, so
    // those types stay hidden from callers.
    return (superclass == Reloadable.class || superclass == MetaBaseObject.class) ? Object.class : superclass;
  }
  
  public static Type getGenericSuperclass(Class<?> clazz) {
    Type superclass = VersionResolver.getCurrentClass(clazz).getGenericSuperclass();
    return (superclass == Reloadable.class || superclass == MetaBaseObject.class) ? Object.class : superclass;
  }
  
  public static Class<?> forName(String className, boolean intialize, ClassLoader loader) throws ClassNotFoundException {
    return Class.forName(className, intialize, loader);
  }
  
  public static String getName(Class<?> clazz) {
    // On an IBM VM, array class names are returned unchanged; every other name has the registry
    // marker stripped.
    if (clazz.isArray() && ReloadableClassVisitor.IBM_VM) {
      return clazz.getName();
    } else {
      return ReloadRegistry.stripMarker(clazz.getName());
    }
  }

  /**
   * For each class whose name carries a marker, every occurrence of its stripped descriptor in sig
   * is rewritten back to the marked one, in both dotted and slash form. Example: a class named N
   * that strips to S turns "LS;" into "LN;", and does the same for the slash spelling.
   */
  public static String getTypeSignature(String sig, Class<?>[] classes) {
    for (Class<?> clazz: classes) {
      String className = clazz.getName();
      String stripped = ReloadRegistry.stripMarker(className);
      // An unmarked class has nothing to rewrite.
      if (className.equals(stripped)) {
        continue;
      }
      String descriptor = 'L' + className + ';';
      String strippedDescriptor = 'L' + stripped + ';';
      sig = sig.replace(strippedDescriptor, descriptor).replace(strippedDescriptor.replace('.', '/'), descriptor.replace('.', '/'));
    }
    return sig;
  }
}
