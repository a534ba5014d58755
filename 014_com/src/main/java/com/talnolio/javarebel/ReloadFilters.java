/*
 * Removes traces of the reloading machinery from reflection results: internal _jr$ and javeleon$
 * members, ReloadMarker, a trailing SynchronizedMarker, synthetic constructors taking one
 * Reloadable, and the agent's jars in a path string. The field, method, annotation and constructor
 * filters run under PerfTimer stopwatches.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reflective API reports Recompiled classes contents. These methods fixes reports metadata to original state.
 */
public class ReloadFilters {

  public static boolean isJaveleonMember(String name, int mod) {
    return name.startsWith("javeleon$") || name.startsWith("_jr$");
  }

  private static boolean isReloadMember(final Member member) {
    return isJaveleonMember(member.getName(), 0);
  }

  public static Field[] filterReloadFields(Field[] fields) {
    if (fields.length  == 0) {
      return fields;
    }
    PerfTimer perf = PerfTimer.createStopWatch("filter#field");
    try {
      // sidHit accumulates in array order, so serialVersionUID is dropped only when _jr$$SID came
      // earlier: [_jr$$SID, serialVersionUID, x] gives [x], while [serialVersionUID, _jr$$SID, x]
      // gives [serialVersionUID, x].
      boolean sidHit = false;
      ArrayCollection<Field> result = new ArrayCollection<Field>(fields.length);
      for (Field field : fields) {
        sidHit |= field.getName().equals("_jr$$SID");

        if (!isReloadMember(field)) {
          if (!field.getName().equals("serialVersionUID") || !sidHit) {
            result.add(field);
          }
        }
      }
      return result.toArray(new Field[result.size()]);
    } finally {
      if (perf != null) perf.stop();
    }
  }

  /**
   * Drops internal methods and any bridge method its declaring class's MethodInfos covers.
   * Non-bridge methods are never tested with coversMethod.
   */
  public static Method[] filterReloadMethods(Method[] methods) {
    if (methods.length == 0) {
      return methods;
    }
    PerfTimer perf = PerfTimer.createStopWatch("filter#method");
    try {
      ArrayCollection<Method> result = new ArrayCollection<Method>(methods.length);
      for (Method method : methods) {
        // Only bridge methods look up MethodInfos, and those it marks through isMarked are
        // dropped.
        MethodInfos cls = method.isBridge() ? MethodInfos.forClass(method.getDeclaringClass()) : null;
        if (!isReloadMember(method) && (cls == null || !cls.isMarked(method))) {
          result.add (resolveObjectMethod(method));
        }
      }
      Method[] methodReturn = result.toArray(new Method[result.size()]);
      // Except on IBM VMs, the stable object sort moves the remaining bridge methods behind the
      // others and keeps each group's order.
      if (!RebelConfig.isIbmVm()){
        sortMethods(methodReturn);
      }
      return methodReturn;
    } finally {
      if (perf != null) perf.stop();
    }
  }


  /**
   * Object's own declared methods, keyed by TypeDescriptor.getMethodDescriptor, used to swap out
   * Reloadable's declarations on IBM VMs.
   */
  private static final Map<String, Method> objectMethods;

  static {
    objectMethods = new DefaultHashMap<String, Method>();
    for (Method m : Object.class.getDeclaredMethods()) {
      String desc = TypeDescriptor.getMethodDescriptor(m);
      objectMethods.put(desc, m);
    }
  }


  private static Method resolveObjectMethod(Method method) {
    // Applies only on IBM VMs and to methods declared by Reloadable; without a matching key the
    // method is kept.
    if (!ReloadableClassVisitor.IBM_VM || method.getDeclaringClass() != Reloadable.class){
      return method;
    }

    String key = TypeDescriptor.getMethodDescriptor(method);
    Method declared = objectMethods.get(key);
    if (declared != null) {
      return declared;
    }
    return method;
  }

  private static Method[] sortMethods(Method[] methods) {
    Arrays.sort(methods, new BridgeMethodComparator());
    return methods;
  }


  public static Object filterProperties(Object object) {

    String separator = File.pathSeparator;
    String path = object.toString();

    StringBuilder cleanPath = new StringBuilder(path.length());

    // pathSeparator is ':' or ';', neither special in a regex, so split treats it literally.
    // Entries containing the agent jar name, or the literal boot jar name in any case, are
    // dropped, and each kept entry gets a trailing separator: "a:x:b" on Unix yields "a:b:" when x
    // is dropped.
    String[] elements = path.split(separator);
    for (String element : elements) {
      if (!element.contains(RebelConfig.getJarName()) && !element.toLowerCase().contains("rebelboot.jar")) {
        cleanPath.append(element).append(separator);
      }
    }
    return cleanPath.toString();
  }




  public static Class<?>[] filterInterfaces(Class<?>[] list) {
    if (list.length == 0) return list;

    // Only the first ReloadMarker is removed, by moving the last entry into its slot: [A,
    // ReloadMarker, B] gives [A, B], and [ReloadMarker, A, B] gives [B, A]. With no marker, the
    // original array is returned.
    if (list.length == 1 && list[0] == ReloadMarker.class) {
      return new Class[0];
    }

    Class<?>[] newList = new Class[list.length - 1];
    System.arraycopy(list, 0, newList, 0, list.length - 1);

    if (list[list.length - 1] == ReloadMarker.class) {
      return newList;
    }

    for (int i = 0; i < newList.length; i++) {
      if (newList[i] == ReloadMarker.class) {
        newList[i] = list[list.length - 1];
        return newList;
      }
    }
    return list;
  }

  public static Annotation[] filterAnnotations(final Annotation[] list) {
    if (list == null || list.length == 0) return list;
    PerfTimer perf = PerfTimer.createStopWatch("filter#annotation");
    try {
      int size = list.length - 1;
      // SynchronizedMarker is removed only from the last position; anywhere else, the array is
      // returned unchanged.
      if (!list[size].annotationType().equals(SynchronizedMarker.class)) return list;
      if (size == 0) {
        return new Annotation[0];
      }
      Annotation[] newList = new Annotation[size];

      System.arraycopy(list, 0, newList, 0, size);
      return newList;
    } finally {
      if (perf != null) perf.stop();
    }
  }

  public static Constructor<?>[] filterConstructors(Constructor<?>[] list) {
    if (list == null || list.length == 0) return list;
    PerfTimer perf = PerfTimer.createStopWatch("filter#constructor");
    try {
      boolean found = false;
      List<Constructor<?>> newList = new ArrayCollection<Constructor<?>>(list.length);
      for (Constructor<?> con : list) {
        boolean haveToAdd = true;
        // synthetic constructor taking a single Reloadable
        if (AccessFlags.hasFlag(con.getModifiers(), 4096)) {
          Class<?>[] paramTypes = con.getParameterTypes();
          if (paramTypes.length == 1 && paramTypes[0] == Reloadable.class) {
            found = true;
            haveToAdd = false;
          }
        }
        if (haveToAdd) {
          newList.add(con);
        }
      }
      if (!found) return list;
      return newList.toArray(new Constructor[newList.size()]);
    } finally {
      if (perf != null) perf.stop();
    }
  }
}
