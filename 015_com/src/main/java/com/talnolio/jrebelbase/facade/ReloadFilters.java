/*
 * Filters reflection results so an instrumented class looks like its unmodified form. The filters
 * remove members named with the javeleon$ or _jr$ prefix, the Marker interface, a trailing
 * ModifiersAnnotation and synthetic VersionedObject constructors; classpath strings lose the
 * agent's jars. The array filters return their input unchanged before the VM has booted or when
 * the array is empty.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.EnvironmentCheck;
import com.talnolio.javarebel.PluginConfig;
import com.talnolio.javarebel.CopiedList;
import com.talnolio.javarebel.FieldTable;
import com.talnolio.javarebel.PerfTimer;
import com.talnolio.javarebel.ReloadableClassTransformer;
import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.reload.Marker;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.javarebel.StopWatch;

public class ReloadFilters {

  /**
   * The result depends on the name prefix alone.
   */
  public static boolean isJaveleonMember(String name, int modifiers) {
    return name.startsWith("javeleon$") || name.startsWith("_jr$");
  }

  private static boolean isJaveleonMember2(Member member) {
    return isJaveleonMember(member.getName(), 0);
  }

  public static Field[] filterReloadFields(Field[] fields) {
    if (fields.length == 0 || !VmBooted.booted)
      return fields;

    StopWatch watch = VmBooted.booted ? PerfTimer.start("filter#field") : null;
    try {
      boolean hasSID = false;
      CopiedList<Field> list = new CopiedList<Field>(fields.length);
      for (Field field : fields) {
        // hasSID is set before the test, so serialVersionUID is dropped only when a _jr$$SID field
        // came earlier in the array; the _jr$$SID field itself falls under the prefix rule.
        hasSID |= field.getName().equals("_jr$$SID");
        if (!isJaveleonMember2(field) && !(field.getName().equals("serialVersionUID") && hasSID)) {
          list.add(field);
        }
      }

      return list.toArray(new Field[list.size()]);

    }
    finally {
      if (watch != null) {
        watch.stop();
      }
    }
  }

  public static Method[] filterReloadMethods(Method[] methods) {
    if (methods.length == 0 || !VmBooted.booted || ObjectMethodCache.objectMethodsByKey == null)
      return methods;

    StopWatch watch = PerfTimer.start("filter#method");

    try {
      CopiedList<Method> list = new CopiedList<Method>(methods.length);
      for (Method method : methods) {
        // Only bridge methods consult their declaring class's FieldTable, which can mark them
        // ignored; non-bridge methods are kept unless their name has a reload prefix.
        FieldTable table = method.isBridge() ? FieldTable.forClass(method.getDeclaringClass()) : null;
        if (!isJaveleonMember2(method) && (table == null || !table.isIgnoredMethod(method))) {
          list.add(resolveObjectMethod(method));
        }
      }

      methods = list.toArray(new Method[list.size()]);
      // The sort that moves bridge methods after the others is skipped on IBM or OpenJ9 VMs.
      if (!EnvironmentCheck.isIbmOrOpenJ9()) {
        sortMethods(methods);
      }

      return methods;

    }
    finally {
      watch.stop();
    }
  }

  private static Method resolveObjectMethod(Method method) {
    // With the transformer enabled, a method declared on VersionedObject is replaced by the Object
    // method with the same key. When Object has no such method, the method itself is kept.
    if (ReloadableClassTransformer.enabled && method.getDeclaringClass() == VersionedObject.class) {
      String key = TypeDescriptor.methodKey(method);
      Method orgMethod = ObjectMethodCache.objectMethodsByKey.get(key);
      return orgMethod != null ? orgMethod : method;
    }
    else {
      return method;
    }
  }

  private static Method[] sortMethods(Method[] methods) {
    Arrays.sort(methods, new MethodBridgeComparator());
    return methods;
  }

  /**
   * Drops classpath entries naming the plugin jar or containing rebelboot.jar in any case. Each
   * kept entry is followed by a separator, so "a.jar:rebelboot.jar:b.jar" with ':' gives
   * "a.jar:b.jar:".
   */
  public static Object filterProperties(Object value) {
    String separator = File.pathSeparator;
    String pathStr = value.toString();
    StringBuilder result = new StringBuilder(pathStr.length());
    for (String pathElem : pathStr.split(separator)) {
      if (!(pathElem.contains(PluginConfig.getJarName()) || pathElem.toLowerCase().contains("rebelboot.jar"))) {
        result.append(pathElem).append(separator);
      }
    }
    return result.toString();
  }

  public static Class<?>[] filterInterfaces(Class<?>[] interfaces) {
    if (interfaces.length == 0 || !VmBooted.booted) {
      return interfaces;
    }

    // fast track a lone Marker interface
    if (interfaces.length == 1 && interfaces[0] == Marker.class) {
      return new Class<?>[0];
    }
    else {
      // Otherwise the array is copied without its last element, and if Marker was last that copy
      // is the result. If Marker sits earlier, its slot takes the last element, so [A, Marker, B]
      // becomes [A, B]; with no Marker the original array is returned.
      Class<?>[] copy = new Class<?>[interfaces.length - 1];
      System.arraycopy(interfaces, 0, copy, 0, interfaces.length - 1);
      if (interfaces[interfaces.length - 1] == Marker.class) {
        return copy;
      }

      for (int i = 0; i < copy.length; i++) {
        if (copy[i] == Marker.class) {
          copy[i] = interfaces[interfaces.length - 1];
          return copy;
        }
      }

      return interfaces;
    }
  }

  public static Annotation[] filterAnnotations(Annotation[] annotations) {
    if (annotations == null || annotations.length == 0 || !VmBooted.booted)
      return annotations;

    StopWatch watch = PerfTimer.start("filter#annotation");
    try {
      int lastIdx = annotations.length - 1;
      // Only a ModifiersAnnotation in the last position is removed; one elsewhere stays.
      if (!annotations[lastIdx].annotationType().equals(ModifiersAnnotation.class))
        return annotations;
      else if (lastIdx == 0)
        return new Annotation[0];

      Annotation[] copy = new Annotation[lastIdx];
      System.arraycopy(annotations, 0, copy, 0, lastIdx);
      return copy;
    }
    finally {
      watch.stop();
    }
  }

  public static Constructor<?>[] filterConstructors(Constructor<?>[] constrs) {
    if (constrs == null || constrs.length == 0 || !VmBooted.booted)
      return constrs;

    StopWatch watch = PerfTimer.start("filter#constructor");
    try {
      List<Constructor<?>> list = new CopiedList<Constructor<?>>(constrs.length);
      boolean exclude = false;
      for (Constructor<?> constr : constrs) {
        boolean filter = false;
        // check synthetic
        if ((constr.getModifiers() & 0x1000) != 0) {
          Class<?>[] args = constr.getParameterTypes();
          if (args.length == 1 && args[0] == VersionedObject.class) {
            exclude = true;
            filter = true;
          }
        }

        if (!filter) {
          list.add(constr);
        }
      }

      // When nothing was left out, the original array is returned rather than the copy.
      return !exclude ? constrs : list.toArray(new Constructor<?>[list.size()]);

    }
    finally {
      watch.stop();
    }
  }

}
