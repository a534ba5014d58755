/*
 * Answers the class writer's common-superclass query for two internal class names by building
 * TypeInfo views of both and comparing their hierarchies. Each dotted name is resolved once per
 * writer and cached. The class being written comes from its own reader. Other names are loaded
 * through the given loader, then read as .class resources, and as a last resort treated as Object.
 * A static tracker shared by all instances marks the name/loader pairs being loaded, and a
 * repeated request for a marked pair throws MissingClassError instead of recursing.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Class writer that computes common super classes through the given class loader, falling back to reading the class
 * bytes as a resource.
 */
public class CommonSuperClassWriter extends ClassWriter {

  private static final BootLogs LOG = BootLogs.getInstance("Core");

  /**
   * Shared by every writer; acquire and release bracket each loadClass call in loadClassSafely.
   */
  private static final ThreadClassLoadTracker inProgress = new ThreadClassLoadTracker();

  private final ClassLoader loader;

  final private ClassFileReader classReader;

  final private String currentClassName;

  /**
   * Keyed by dotted class name and kept for the life of this writer, so a name that resolves is
   * built only once per writer.
   */
  private Map<String, TypeInfo> typeCache = new HashMap<String, TypeInfo>(1);

  /*
   * ==========================================================================
   * Constructor and accessors
   * ==========================================================================
   */

  public CommonSuperClassWriter(ClassLoader loader, ClassFileReader classReader, int flags) {
    super(flags);
    // A loader is required because every type lookup other than the current class goes through it.
    if (loader == null) {
      throw new IllegalArgumentException("loader not set");
    }
    this.loader = loader;
    this.classReader = classReader;
    // Stored in dotted form so it can be matched against the dotted names that getTypeInfo
    // receives.
    this.currentClassName = classReader.getClassName().replace('/', '.');
  }

  public CommonSuperClassWriter(ClassLoader loader, ClassFileReader classReader, ClassFileReader classReader2,
      int flags) {
    // Same as the other constructor, except the superclass is given the second reader; the first
    // reader still supplies the current class name and its bytecode view.
    super(classReader2, flags);
    if (loader == null) {
      throw new IllegalArgumentException("loader not set");
    }
    this.loader = loader;
    this.classReader = classReader;
    this.currentClassName = classReader.getClassName().replace('/', '.');
  }

  /*
   * ==========================================================================
   * Utility methods: common super class computation
   * ==========================================================================
   */

  @Override
  protected String getCommonSuperClass(final String type1, final String type2) {
    // Times every lookup; the finally block stops the watch even when resolution throws.
    StopWatch stopWatch = PerfTimer.start("getCommonSuperClass");
    try {
      String commonSuperClass = findCommonSuperClass(type1, type2);
      if (LOG.isTraceEnabled()) {
        LOG.trace("Found common super class '" + commonSuperClass + "' for '" + type1 + "', '" + type2 + "'.");
      }
      return commonSuperClass;
    } finally {
      stopWatch.stop();
    }
  }

  protected String findCommonSuperClass(final String type1, final String type2) {
    // Identical names need no lookup at all.
    if (type1.equals(type2)) {
      return type1;
    }

    // If either type is java.lang.Object, so is the common super class.
    if ("java/lang/Object".equals(type1) || "java/lang/Object".equals(type2)) {
      return "java/lang/Object";
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("Find common super class '" + type1 + "', '" + type2 + "' in '" + currentClassName + "'.");
    }

    // Names arrive in internal slash form and are converted to dotted form for the cache and the
    // loader.
    TypeInfo class1 = getTypeInfo(type1.replace('/', '.'), loader);
    TypeInfo class2 = getTypeInfo(type2.replace('/', '.'), loader);

    // If one type is a supertype of the other, that one is the answer; for java/util/ArrayList and
    // java/util/AbstractList the second check matches and AbstractList is returned.
    if (class1.isAssignableFrom(class2)) {
      return class1.getName().replace('.', '/');
    }

    if (class2.isAssignableFrom(class1)) {
      return class2.getName().replace('.', '/');
    }

    // Interfaces share no class ancestor except Object, so any interface operand makes the answer
    // java/lang/Object.
    if (class1.isInterface() || class2.isInterface()) {
      return "java/lang/Object";
    } else {
      // Walks class1 up its superclass chain until a type accepting class2 appears; for Integer
      // and String the walk visits Number, then Object, which accepts String, so java/lang/Object
      // is returned.
      do {
        class1 = class1.getSuperType();
      } while (!class1.isAssignableFrom(class2));
      return class1.getName().replace('.', '/');
    }
  }

  /**
   * Returns the cached view for a dotted name, creating and caching it on the first request; a
   * MissingClassError thrown during creation leaves nothing cached.
   */
  TypeInfo getTypeInfo(String type, ClassLoader loader) {
    TypeInfo result = typeCache.get(type);
    if (result == null) {
      result = createTypeInfo(type, loader);
      typeCache.put(type, result);
    }
    return result;
  }

  private TypeInfo createTypeInfo(String type, ClassLoader loader) {
    // The class being written may not be loadable yet, so its view is built from the reader passed
    // to the constructor.
    if (currentClassName.equals(type)) {
      return new BytecodeTypeInfo(this, classReader, type, loader);
    }

    Class clazz = loadClassSafely(type, loader);
    if (clazz != null) {
      return new ReflectTypeInfo(clazz);
    }

    ClassFileReader resource = readClassResource(type, loader);
    if (resource != null) {
      return new BytecodeTypeInfo(this, resource, type, loader);
    }
    
    // Neither loading nor reading worked, so the type is treated as Object, which pushes any merge
    // involving it toward java/lang/Object.
    return new ReflectTypeInfo(Object.class);
  }

  private static Class<?> loadClassSafely(String type, ClassLoader loader) {
    String resourceName = type.replace('.', '/');
    // An already marked name/loader pair means this lookup was reached from inside its own load,
    // so it fails fast instead of recursing.
    if (inProgress.isLoaded(resourceName, loader)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Circularity in type merge for '" + type + "' in " + MiscUtil.identityToString(loader) + ".");
      }
      throw new MissingClassError(resourceName);
    }
    // The finally block releases the mark whether loading succeeds, fails or throws.
    inProgress.acquire(resourceName, loader);
    try {
      return loader.loadClass(type);
    } catch (ClassNotFoundException e) {
      if (LOG.isDebugEnabled()) {
        String err = "Failed to load '" + type + "' in '" + MiscUtil.identityToString(loader) + "' while merging types.";
        LOG.debug(err, e);
      }
      return null;
    } catch (LinkageError e) {
      if (LOG.isDebugEnabled()) {
        String err = "Failed to load '" + type + "' in '" + MiscUtil.identityToString(loader) + "' while merging types.";
        LOG.debug(err, e);
      }
      return null;
    } finally {
      inProgress.release(resourceName, loader);
    }
  }

  private static ClassFileReader readClassResource(String type, ClassLoader loader) {
    // Reads the raw .class file through the loader's resources; a null stream or a read error
    // yields null.
    InputStream resource = loader.getResourceAsStream(type.replace('.', '/') + ".class");
    if (resource == null) {
      return null;
    }
    try {
      return new ClassFileReader(FileUtil4.getBytes(resource));
    } catch (IOException e) {
      return null;
    } finally {
      StreamUtil.closeQuietly(resource);
    }
  }

}
