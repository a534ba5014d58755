package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class DependentTypeLoader {
  // depth variables to prevent infinite type loading..
  static final ThreadLocal<Map<String, ClassLoader>> LOADER_BY_NAME = new LoaderByNameLocal();

  // per-thread count of dependency loads for each class name
  static ThreadLocal<Map<String, Integer>> LOAD_COUNTS = new LoadCountLocal();

  // class name to the dependency that failed to load, or "__ALL__"
  static Map<String, String> failedNames = Collections.synchronizedMap(new DefaultHashMap<String, String>());

  /**
   * True only if className has a recorded failure, and that failure is this dependency or a
   * dependency whose own failure is "__ALL__".
   */
  public static boolean isDependencyFailed(String className, String dependencyName) {
    return failedNames.containsKey(className)
        && (failedNames.get(className).equals(dependencyName) || failedNames.containsKey(dependencyName)
            && failedNames.get(dependencyName).equals("__ALL__"));
  }

  public static void clearFailure(String className) {
    failedNames.remove(className);
  }

  /**
   * Load classes that are in dependency tree of defined bytecode.
   *
   * @param cl class loader for the loaded types
   * @param className name of the class that is loaded using bytecode
   * @param bb bytecode of the class
   * @param checkAll if set, only the class itself, its interfaces and versioned type names are checked
   */
  public static Map<String, Throwable> loadDependentTypes(ClassLoader cl, String className, byte[] bb, boolean checkAll) {
    Map<String, Throwable> exceptions = new DefaultHashMap<String, Throwable>();

    PerfTimer pt = PerfTimer.createStopWatch("loadDependentTypes");
    try {
      Set<String> typeNames = new HashSetBase<String>();

      // The root class counts as visited, so the visitor does not load it again.
      typeNames.add(className);

      // give up on a class that keeps being loaded recursively by the same loader
      if (cl == LOADER_BY_NAME.get().get(className) && LOAD_COUNTS.get().get(className) > 1) {
        failedNames.put(className, "__ALL__");
        LOAD_COUNTS.get().put(className, 0);
        throw new RebelNoClassDefError(className);
      }

      final ClassReader cv = new ClassReader(bb);

      final Set<String> dependencies = new HashSetBase<String>();
      // we do a best effort to reference the other class names in the same class
      // to ensure we are loading the correct super classes, otherwise classloading
      // might still fail
      try {
        // Only the class's own name and its interfaces are direct dependencies. Bytecode that
        // cannot be parsed yields an empty result.
        dependencies.add(cv.getClassName());
        dependencies.addAll(Arrays.asList(cv.getInterfaces()));
      }
      catch (Throwable t) {
        // no logging, we just failed to parse bytecode
        return exceptions;
      }

      RemappingClassAdapter nullSerializable = new RemappingClassAdapter(new NullClassVisitor(), new DependencyNameVisitor(typeNames, checkAll, dependencies,
          cl, exceptions, className));

      cv.accept(nullSerializable, 6);
    }
    finally {
      if (pt != null) {
        pt.stop();
      }
    }
    // The count grows only while this loader is loading className on this thread; the first time
    // stores 0.
    if (cl == LOADER_BY_NAME.get().get(className)) {
      Integer i = LOAD_COUNTS.get().get(className);
      LOAD_COUNTS.get().put(className, i == null ? 0 : ++i);
    }

    return exceptions;
  }

  /**
   * Force load super classes. Failures to load them are ignored; it just
   * tries to load them.
   *
   * @param cl class loader
   * @param classBytecode class bytecode to study
   */
  static void loadSuperTypes(ClassLoader cl, byte[] classBytecode) {
    Set<String> superTypeNames = new HashSetBase<String>();
    PerfTimer pt = PerfTimer.createStopWatch("loadSuperAndInterfaces#parse");
    try {
      ClassReader cv = new ClassReader(classBytecode);
      // The set holds the class's own name and its interfaces.
      superTypeNames.add(cv.getClassName());
      superTypeNames.addAll(java.util.Arrays.asList(cv.getInterfaces()));
    }
    catch (Throwable t) {
      return;
    }
    finally {
      if (pt != null) {
        pt.stop();
      }
    }
    for (String jvmClassName : superTypeNames) {
      // System classes and already loaded ones are skipped.
      if (SystemClasses.isSystemClass(jvmClassName)) {
        continue;
      }
      String className = jvmClassName.replace('/', '.');
      if (ClassLoaderReflection.findLoadedClass(cl, className) != null) {
        continue;
      }
      // Loading the same name through the same loader again on this thread is a cycle, so it
      // aborts with RebelNoClassDefError.
      if (cl == LOADER_BY_NAME.get().get(jvmClassName)) {
        throw new RebelNoClassDefError(jvmClassName);
      }

      // The entry is removed afterwards only if this call added it.
      boolean doRemove = LOADER_BY_NAME.get().put(jvmClassName, cl) == null;
      try {
        // Loads without initializing; failures surface later in the caller.
        Class.forName(className, false, cl);
      }
      catch (Throwable t) {
        // ignore exceptions here, class loading will fail in caller code
      }
      if (doRemove) {
        LOADER_BY_NAME.get().remove(jvmClassName);
      }
    }
  }

  public static boolean isLoadingFrom(String name, ClassLoader cl) {
    return cl == LOADER_BY_NAME.get().get(name);
  }
}
