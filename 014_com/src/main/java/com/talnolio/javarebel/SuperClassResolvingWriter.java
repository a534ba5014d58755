/*
 * Writes classes and answers common-superclass queries from class file bytes found through a class
 * loader, without loading the classes. getCommonSuperClass times findCommonSuperClass, which
 * compares ClassInfo3 objects from the getTypeInfo cache. loadTypeInfo fills that cache and
 * LoadedClassInfo calls back into it for supertypes. Writers must come from create, which sets the
 * loader, reader and name these lookups need.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class SuperClassResolvingWriter extends ClassWriter {
  private static final CoreLogger LOG = CoreLogger.getInstance("ClassWriter");

  private static final boolean isIbmJvm = System.getProperty("java.vm.vendor").indexOf("IBM Corporation") > -1;
  private static final boolean isJRockit = System.getProperty("java.vm.name").indexOf("JRockit") != -1;
  private static final String jvmVersion = System.getProperty("java.vm.version");

  // on these VMs the writer is not created from the class reader
  private static final boolean useOldApi = isIbmJvm || (isJRockit && jvmVersion.compareTo("R27.6.0") > 0);

  private ClassLoader loader;
  private ClassReader classReader;
  private String className;
  private boolean resolveSuperClasses;
  private Map<String, ClassInfo3> typeInfoCache = new DefaultHashMap<String, ClassInfo3>(1);

  /**
   * Passes the reader together with the value from getApiVersion, which VersionedClassReader sets
   * to ClassWriter.COMPUTE_FRAMES or COMPUTE_MAXS.
   */
  private SuperClassResolvingWriter(VersionedClassReader classReader) {
    super(classReader, classReader.getApiVersion());
  }

  private SuperClassResolvingWriter(int api) {
    super(api);
  }

  public static SuperClassResolvingWriter create(ClassLoader loader, VersionedClassReader classReader) {
    SuperClassResolvingWriter classWriter = null;
    if (useOldApi) {
      classWriter = new SuperClassResolvingWriter(classReader.getApiVersion());
    } else {
      classWriter = new SuperClassResolvingWriter(classReader);
    }
    classWriter.loader = loader;
    classWriter.classReader = classReader;
    classWriter.className = classReader.getClassName().replace('/', '.');
    // Common superclass resolution is turned on only for Java 7 format class files or later.
    classWriter.resolveSuperClasses = classReader.isJava7OrLater();
    return classWriter;
  }

  /** @inheritDoc */
  @Override
  protected String getCommonSuperClass(String type1, String type2) {
    // Common super classes are only resolved for class files of major version 51 or later.
    if (!resolveSuperClasses) {
      return "java/lang/Object";
    }

    // The timer may be null; it is stopped in finally so the measurement ends even when the lookup
    // throws.
    PerfTimer timer = PerfTimer.createStopWatch("getCommonSuperClass");
    try {
      String result = findCommonSuperClass(type1, type2);
      if (LOG.isTraceEnabled()) {
        LOG.trace("Found common super class '" + result + "' for '" + type1 + "', '" + type2 + "'.");
      }
      return result;
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }
  }

  protected String findCommonSuperClass(String type1, String type2) {
    // Trivial cases need no class lookup: equal names are returned as is, and Object on either
    // side gives Object.
    if (type1.equals(type2)) {
      return type1;
    }
    if ("java/lang/Object".equals(type1) || "java/lang/Object".equals(type2)) {
      return "java/lang/Object";
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("Find common super class '" + type1 + "', '" + type2 + "' in '" + className + "'.");
    }

    // Cache keys and ClassInfo3 names use dotted names, so names are converted here and the result
    // is turned back into slash form.
    ClassInfo3 class1 = getTypeInfo(type1.replace('/', '.'), loader);
    ClassInfo3 class2 = getTypeInfo(type2.replace('/', '.'), loader);

    if (class1.isAssignableTo(class2)) {
      return class1.getName().replace('.', '/');
    }
    if (class2.isAssignableTo(class1)) {
      return class2.getName().replace('.', '/');
    }
    if (class1.isInterface() || class2.isInterface()) {
      return "java/lang/Object";
    }
    // Climbs class1's superclass chain until an ancestor satisfies isAssignableTo(class2) and
    // returns that ancestor's name.
    do {
      class1 = class1.getSuperclass();
    } while (!class1.isAssignableTo(class2));
    return class1.getName().replace('.', '/');
  }

  ClassInfo3 getTypeInfo(String className, ClassLoader loader) {
    ClassInfo3 ti = typeInfoCache.get(className);
    if (ti == null) {
      ti = loadTypeInfo(className, loader);
      // Results are cached under the dotted name, including the Object fallback, so each type is
      // read at most once per writer.
      typeInfoCache.put(className, ti);
    }
    return ti;
  }

  private ClassInfo3 loadTypeInfo(String name, ClassLoader loader) {
    //special case for currently defined - we need to use the current bytecode, not the existing one
    // as it may not be finished loading
    if (className.equals(name)) {
      // The class being written is described from this writer's own reader.
      return new LoadedClassInfo(this, classReader, name, loader);
    } else {
      ClassReader classReader = readClassReader(name, loader);
      if (classReader != null) {
        return new LoadedClassInfo(this, classReader, name, loader);
      } else {
        // A class whose bytes cannot be found or read is described as java.lang.Object.
        return new ReflectClassInfo(Object.class);
      }
    }
  }

  private static ClassReader readClassReader(String className, ClassLoader loader) {
    String resourceName = className.replace('.', '/') + ".class";
    InputStream is;
    // With a null loader, the system class loader's resources are searched.
    if (loader == null) {
      is = ClassLoader.getSystemResourceAsStream(resourceName);
    } else {
      is = loader.getResourceAsStream(resourceName);
    }

    if (is == null) {
      return null;
    } else {
      try {
        return new ClassReader(RebelFileUtil.readBytes(is));
      } catch (IOException e) {
        return null;
      } finally {
        // The stream is closed whether the bytes were read or an IOException turned the result
        // into null.
        StreamUtil.close(is);
      }
    }
  }
}
