package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A {@link ClassWriter ClassWriter} that uses a specific class
 * loader to load class files as it computes the common super class between two types.
 */
public class SuperClassWriter extends ClassWriter {
  private static final RebelLogger CORE_LOG = RebelLogger.getInstance("Core");
  /**
   * Per-thread map from class name to the loader currently loading it, used to spot a load that
   * re-enters itself.
   */
  private static final ThreadLocal LOADING = new LoadingClassesHolder();
  private final ClassLoader classLoader;
  /**
   * Lazily cached java.lang.Object, the fallback when a type can be neither loaded nor read as a
   * class file.
   */
  static Class objectClass;
  
  public SuperClassWriter(ClassLoader classLoader, int flags) {
    super(flags);
    this.classLoader = classLoader;
  }

  public SuperClassWriter(ClassLoader classLoader, ClassReader cr, int flags) {
    super(cr, flags);
    this.classLoader = classLoader;
  }

  /**
   * Wraps call to findCommonSuperClass with diagnostic.
   * @param type1 internal name of a class.
   * @param type2 internal name of a class.
   */
  protected String getCommonSuperClass(final String type1, final String type2) {
    String superClass = findCommonSuperClass(type1, type2);
    if (LogSettings.isTraceEnabled()) {
      CORE_LOG.trace("Found common super class '" + superClass
        + "' for '" + type1
        + "', '" + type2
        + "'.");
    }
    return superClass;
  }
  
  /**
   * Find the common supertype shared by two types.
   * @param type1 internal name of a class.
   * @param type2 internal name of a class.
   * @return internal name of common supertype.
   */
  protected String findCommonSuperClass(final String type1, final String type2) {
    // Equal names return at once, before any class loading.
    if (type1.equals(type2)) {
      return type1;
    }

    // ASM passes internal names with slashes, but class loaders expect dotted names, e.g.
    // java/util/List becomes java.util.List.
    HierarchyType c = resolveType(type1.replace('/', '.'), classLoader);
    HierarchyType d = resolveType(type2.replace('/', '.'), classLoader);

    // If either class is java.lang.Object then the superclass of the other is
    // object
    if ("java.lang.Object".equals(c.getName()) || "java.lang.Object".equals(d.getName())) {
      return "java/lang/Object";
    }

    // Checked in both directions so that, when one type contains the other, the more general name
    // is returned unchanged.
    if (c.isAssignableFrom(d)) {
      return type1;
    }
    if (d.isAssignableFrom(c)) {
      return type2;
    }
    // An interface has no superclass chain to walk, so Object is returned.
    if (c.isInterface() || d.isInterface()) {
      return "java/lang/Object";
    } else {
      // Walks up type1's superclasses until one is assignable from type2.
      do {
        c = c.getSuperType();
      } while (!c.isAssignableFrom(d));
      // Converted back to internal form for ASM.
      return c.getName().replace('.', '/');
    }
  }

  /**
   * Resolve a class name to a type.
   * @param className class name used to locate a class.
   * @param cl loader used to load classes.
   */

  private static HierarchyType resolveType(String className, ClassLoader cl) {
    // Order is loaded class, then raw class file bytes, then Object, so this never returns null.
    Class clazz = loadClassGuarded(className, cl);
    if (clazz != null) {
      return new ReflectedType(clazz);
    }
    // Reading the resource does not define a class, so this covers types the loader refuses to
    // load.
    ClassReader cr = readClassBytes(className, cl);
    if (cr != null) {
      return new ClassFileType(cr, className, cl);
    }
    // An unresolvable type becomes Object, and findCommonSuperClass then answers java/lang/Object.
    return new ReflectedType(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
  }

  /**
   * Loads a class with diagnostic.
   * @param className fully qualified class name.
   * @param cl loader used to load class.
   * @return class loaded or null if the loader rejects the class.
   */

  private static Class loadClassGuarded(String className, ClassLoader cl) {
    // checking if we have a circular dependency
    if (cl == ((Map)LOADING.get()).get(className)) {
      // The same name and loader already in progress on this thread means the load has recursed
      // back into itself.
      throw new ClassCircularityError(className.replace('.', '/'));
    }
    ((Map)LOADING.get()).put(className, cl);
    // The finally removes the marker on success and failure alike, so a later attempt on this
    // thread is not taken for a cycle.
    try {
      return cl.loadClass(className);
    } catch (ClassNotFoundException ex) {
      if (LogSettings.isTraceEnabled()) {
        CORE_LOG.trace("Failed to load '" + className + "' while merging types.");
        CORE_LOG.trace(ex.toString(), ex);
      }
      // A missing class falls through to reading its class file.
      return null;
    } catch (LinkageError ex) {
      if (LogSettings.isTraceEnabled()) {
        CORE_LOG.trace("Failed to load '" + className + "' while merging types.");
        CORE_LOG.trace(ex.toString(), ex);
      }
      return null;
      
    }
    finally {
      ((Map)LOADING.get()).remove(className);
    }
  }

  /**
   * Loads the bytes of a class file.
   * @param className fully qualified class name.
   * @param cl loader used to load class.
   * @return class file loaded or null if the loader rejects the class.
   */

  private static ClassReader readClassBytes(String className, ClassLoader cl) {
    // The resource path mirrors the class name, e.g. a.b.C reads a/b/C.class.
    InputStream stream = cl.getResourceAsStream(className.replace('.', '/') + ".class");
    try {
      if (stream == null) {
        return null;
      }
      // A null result is treated like a missing file.
      byte[] bytecode = RebelFileUtil.readBytes(stream);
      if (bytecode != null) {
        return new ClassReader(bytecode);
      }
    } catch (IOException ex) {
      // an unreadable class file is treated as missing
    } finally {
      StreamUtil.closeQuietly(stream);
    }
    return null;
  }
  
  /**
   * Wraps the checked exception in an unchecked Error, keeping it as the cause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      NoClassDefFoundError ret = new NoClassDefFoundError();
      ret.initCause(ex);
      throw ret;
    }
  }
  
  /**
   * Package entry point so type implementations resolve supertypes through the same fallbacks.
   */
  static HierarchyType lookupType(String className, ClassLoader trialClassLoader){
    return resolveType(className, trialClassLoader);
  }
}
