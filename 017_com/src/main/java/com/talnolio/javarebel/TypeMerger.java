/*
 * Writer subclass that answers getCommonSuperClass for the class being written and the types it
 * uses, without failing when the loader cannot supply a type. Each type name is resolved once per
 * instance into a TypeNode. The class being written comes from its own reader; other types come
 * from the loader, then from their class file bytes, and finally fall back to Object.
 * findCommonSuperClass compares the two nodes and, if needed, walks up the first type's
 * superclasses. A static tracker throws instead of loading a type that is already marked as
 * loading for the same loader.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class TypeMerger extends ClassWriter {

  private static final RebelLogger LOG = RebelLogger.getInstance("Core");
  private static final InstrumentTracker loadingTypes = new InstrumentTracker();

  /**
   * Non-static boolean fields declared by ClassWriter, made accessible once when this class
   * initializes; the array is empty if reflection fails.
   */
  private static final Field[] booleanFields = collectBooleanFields();

  private final ClassLoader classLoader;
  private final ClassReader reader;
  private final String ownClassName;

  /**
   * Keyed by dotted name only, so the loader argument is not part of the key. Fallback Object
   * nodes are cached too.
   */
  private Map typeCache = new HashMap(1);

  public TypeMerger(ClassLoader cl, ClassReader myReader, int flags) {
    super(flags);

    if (cl == null) {
      throw new IllegalArgumentException("loader not set");
    }
    this.classLoader = cl;
    this.reader = myReader;
    this.ownClassName = myReader.getClassName().replace('/', '.');
  }

  public TypeMerger(ClassLoader cl, ClassReader myReader, ClassReader fromClass, int flags) {
    super(fromClass, flags);

    if (cl == null) {
      throw new IllegalArgumentException("loader not set");
    }
    this.classLoader = cl;
    this.reader = myReader;
    this.ownClassName = myReader.getClassName().replace('/', '.');
  }

  private static Field[] collectBooleanFields() {
    try {
      Class cls = fieldHolderClass;
      if (cls == null) {
        // The component type of an empty array is the ClassWriter class object, which is kept in
        // fieldHolderClass.
        cls = new ClassWriter[0].getClass().getComponentType();
        fieldHolderClass = cls;
      }
      Field[] fields = cls.getDeclaredFields();
      List l = new ArrayList();

      for (int i = 0; i < fields.length; i++) {
        Field f = fields[i];
        if (Modifier.isStatic(f.getModifiers())) {
          continue;
        }
        if (!(Boolean.TYPE == f.getType())) {
          continue;
        }
        f.setAccessible(true);
        l.add(f);
      }

      return (Field[]) l.toArray(new Field[l.size()]);
    } catch (Throwable t) {
      LOG.error(t);
      return new Field[0];
    }
  }

  static Class fieldHolderClass;

  static Class cachedObjectClass;

  /**
   * Sets each collected field to false on this writer. An exception is logged and leaves the
   * remaining fields unchanged.
   */
  public void resetBooleanFields() {
    try {
      for (int i = 0; i < booleanFields.length; i++) {
        booleanFields[i].set(this, Boolean.FALSE);
      }
    } catch (IllegalArgumentException e) {
      LOG.error(e);
    } catch (IllegalAccessException e) {
      LOG.error(e);
    }
  }

  /**
   * Arguments and result use slash-separated internal names; the timer is stopped even if
   * resolution throws.
   */
  protected String getCommonSuperClass(String type1, String type2) {
    PerfTimer stopWatch = PerfTimer.createStopWatch("getCommonSuperClass");
    try {
      String typeName = findCommonSuperClass(type1, type2);
      if (LOG.isTraceEnabled()) {
        LOG.trace("Found common super class '" + typeName + "' for '" + type1 + "', '" + type2 + "'.");
      }
      return typeName;
    } finally {
      if (stopWatch != null) stopWatch.stop();
    }
  }

  /**
   * Example: java/util/ArrayList and java/util/LinkedList are not assignable either way, and
   * neither is an interface. The walk up from ArrayList therefore stops at AbstractList, giving
   * java/util/AbstractList.
   */
  protected String findCommonSuperClass(String type1, String type2) {
    if (type1.equals(type2)) {
      return type1;
    } else if ("java/lang/Object".equals(type1) || "java/lang/Object".equals(type2)) {
      return "java/lang/Object";
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace("Find common super class '" + type1 + "', '" + type2 + "' in '" + ownClassName + "'.");
    }

    TypeNode nodeType1 = getTypeNode(type1.replace('/', '.'), classLoader);
    TypeNode nodeType2 = getTypeNode(type2.replace('/', '.'), classLoader);
    

    if (nodeType1.isAssignableFrom(nodeType2)) {
      return nodeType1.getName().replace('.', '/');
    }

    if (nodeType2.isAssignableFrom(nodeType1)) {
      return nodeType2.getName().replace('.', '/');
    }

    // If either type is an interface, fall back to Object
    if (nodeType1.isInterface() || nodeType2.isInterface()) {
      return "java/lang/Object";
    }

    do {
      nodeType1 = nodeType1.getSuperType();
    } while (!nodeType1.isAssignableFrom(nodeType2));
    return nodeType1.getName().replace('.', '/');
  }

  private TypeNode getTypeNode(String type, ClassLoader cl) {
    TypeNode type1 = (TypeNode) typeCache.get(type);
    if (type1 == null) {
      type1 = loadTypeNode(type, cl);
      typeCache.put(type, type1);
    }
    return type1;
  }

  /**
   * The class being written is built from its own reader, so the loader is never asked to load it.
   */
  private TypeNode loadTypeNode(String type, ClassLoader cl) {
    if (ownClassName.equals(type)) {
      return new BytecodeTypeNode(this, reader, type, cl);
    }
    Class clazz = loadClassSafely(type, cl);
    if (clazz != null) {
      return new ReflectiveTypeNode(clazz);
    }
    // Reached when loading fails with ClassNotFoundException or LinkageError; the class file bytes
    // can still supply the hierarchy.
    ClassReader classReader = readClassBytes(type, cl);
    if (classReader != null) {
      return new BytecodeTypeNode(this, classReader, type, cl);
    }
    // If the type cannot be identified use Object.class as a fallback
    Class obj_class = cachedObjectClass;
    if (obj_class == null) {
      obj_class = new Object[0].getClass().getComponentType();
      cachedObjectClass = obj_class;
    }
    return new ReflectiveTypeNode(obj_class);
  }

  private static Class loadClassSafely(String type, ClassLoader cl) {
    String internalType = type.replace('.', '/');
    // A second request for a type already marked as loading for this loader throws
    // RebelClassDefNotFoundError instead of recursing.
    if (loadingTypes.isInstrumenting(internalType, cl)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Circularity in type merge for '" + type + "' in " + MiscUtil.identityToString(cl) + ".");
      }
      throw new RebelClassDefNotFoundError(internalType);
    }
    loadingTypes.enter(internalType, cl);
    try {
      return cl.loadClass(type);
    } catch (ClassNotFoundException e) {
      if (LOG.isDebugEnabled()) {
        String message = "Failed to load '" + type + "' in '" + MiscUtil.identityToString(cl) + "' while merging types.";
        LOG.debug(message, e);
      }
      return null;
    } catch (LinkageError e) {
      if (LOG.isDebugEnabled()) {
        String message = "Failed to load '" + type + "' in '" + MiscUtil.identityToString(cl) + "' while merging types.";
        LOG.debug(message, e);
      }
      return null;
    } finally {
      // Unmarking in finally keeps the mark from outliving a failed load.
      loadingTypes.exit(internalType, cl);
    }
  }

  private static ClassReader readClassBytes(String type, ClassLoader cl) {
    // Example: "a.b.C" is read from resource "a/b/C.class". A missing resource or a read error
    // returns null, and the stream is always closed.
    String resourceName = type.replace('.', '/') + ".class";
    InputStream resourceAsStream = cl.getResourceAsStream(resourceName);
    if (resourceAsStream == null) {
      return null;
    }
    try {
      return new ClassReader(RebelFileUtil.readBytes(resourceAsStream));
    } catch (IOException e) {
      return null;
    } finally {
      StreamUtil.closeQuietly(resourceAsStream);
    }
  }

  /**
   * Lets BytecodeTypeNode resolve names through this merger's private cache.
   */
  static TypeNode lookupTypeNode(TypeMerger merger, String type, ClassLoader cl) {
    return merger.getTypeNode(type, cl);
  }
}
