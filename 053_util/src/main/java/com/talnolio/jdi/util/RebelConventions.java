/*
 * Classifies class and method names by the markers, prefixes and suffixes in RebelConstants, and
 * strips those markers to recover the base name. Every method is a static string test. A null name
 * makes them throw NullPointerException, except isConstructor, isStaticIntializer and
 * isVersionedConstructor, which call equals on a constant and so return false.
 */
package com.talnolio.jdi.util;

public class RebelConventions implements RebelConstants {

  public static boolean isAccessorClassName(String className) {
    return className.lastIndexOf(ACCESSOR_NAME_INSERT) != -1;
  }

  public static boolean isVersionedClassName(String className) {
    return className.lastIndexOf(VERSIONED_NAME_INSERT) != -1;
  }

  public static boolean isAccessorInterfaceClassName(String className) {
    return className.endsWith(ACCESSOR_INTERFACE_NAME_SUFFIX);
  }

  public static boolean isRebelClassName(String className) {
    return isVersionedClassName(className) ||
            isAccessorClassName(className) ||
            isAccessorInterfaceClassName(className) ||
            isRetransformMarkerClassName(className);
  }

  public static boolean isRetransformMarkerClassName(String className) {
    return className.startsWith(RETRANSFORM_MARKER_NAME_PREFIX);
  }

  /**
   * Cuts at the first occurrence of the marker, and the versioned test comes before the accessor
   * test: "Foo$$M$2" gives "Foo". Names with neither marker come back unchanged.
   */
  public static String originalClassName(String rebelClassName) {
    if (isVersionedClassName(rebelClassName)) {
      int i = rebelClassName.indexOf(VERSIONED_NAME_INSERT);
      return rebelClassName.substring(0, i);
    } else if (isAccessorClassName(rebelClassName)) {
      int i = rebelClassName.indexOf(ACCESSOR_NAME_INSERT);
      return rebelClassName.substring(0, i);
    } else {
      return rebelClassName;
    }
  }

  public static boolean isStaticMethodName(String name) {
    return name.endsWith(VERSIONED_STATIC_METHOD_SUFFIX);
  }

  public static boolean isVersionedConstructor(String name) {
    return INIT_METHOD_NAME.equals(name);
  }

  public static boolean isClinitMethodName(String name) {
    return name.equals(CLASS_REINIT_METHOD_NAME);
  }

  /**
   * "run__RS__" gives "run", "__init__" gives "<init>" and "__rebel_clinit" gives "<clinit>";
   * other names are returned unchanged. Because the cut is at the first occurrence,
   * "a__RS__b__RS__" gives "a".
   */
  public static String originalMethodName(String name) {
    if (isStaticMethodName(name)) {
      int i = name.indexOf(VERSIONED_STATIC_METHOD_SUFFIX);
      return name.substring(0, i);
    } else if (isVersionedConstructor(name)) {
      return CONSTRUCTOR_NAME;
    } else if (isClinitMethodName(name)) {
      return STATIC_INITIALIZER_NAME;
    } else {
      return name;
    }
  }

  public static String staticMethodName(String name) {
    return name + VERSIONED_STATIC_METHOD_SUFFIX;
  }

  /**
   * True only for a method of a versioned class that is not a plain constructor, a static-suffixed
   * method, the re-run initializer or a "__jr_"-prefixed method. For example, ("Foo$$M$1", "run")
   * is true and ("Foo$$M$1", "run__RS__") is false.
   */
  public static boolean hasThat(String className, String methodName) {
    return isVersionedClassName(className) &&
            !isConstructor(methodName) &&
            !isStaticMethodName(methodName) &&
            !isClinitMethodName(methodName) &&
            !methodName.startsWith("__jr_");
  }

  public static boolean isRebelMethodName(String methodName) {
    return methodName.startsWith("__jr_") ||
            methodName.startsWith(GRIFFIN_MEMBER_PREFIX);
  }

  public static boolean isConstructor(String name) {
    return CONSTRUCTOR_NAME.equals(name);
  }

  public static boolean isStaticIntializer(String name) {
    return STATIC_INITIALIZER_NAME.equals(name);
  }

  public static boolean isGriffinMemberName(String name) {
    return name.startsWith(GRIFFIN_MEMBER_PREFIX);
  }

}
