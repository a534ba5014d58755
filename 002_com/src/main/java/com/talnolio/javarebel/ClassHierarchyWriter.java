/*
 * Answers the common-superclass queries that the parent writer's getCommonSuperClass hook asks,
 * without loading the classes involved. getCommonSuperClass times and traces findCommonSuperClass,
 * which builds TypeNode views through lookupType. lookupType memoizes resolveType, which tries the
 * class being written, then class loaders, then module layers, and finally yields an
 * UnresolvedType. Instances come from create, which sets the loader, module, reader and dotted
 * class name that resolution reads.
 */
package com.talnolio.javarebel;

import java.lang.Module;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ClassHierarchyWriter extends ClassWriter {

  private static final Logger2 log = Logger2.getLogger("Core");

  private ClassLoader classLoader;
  private Module module;
  private ClassFileReader classBytes;
  private String className;
  /**
   * Keyed by dotted class name only, so the first node resolved for a name is reused whatever
   * loader a later lookup passes.
   */
  private Map<String, TypeNode> nodeCache = new HashMap<String, TypeNode>(1);

  private ClassHierarchyWriter(ClassFileReader bytecodeReader, int major) {
    super(bytecodeReader, major);
  }

  public static ClassHierarchyWriter create(Module module, ClassLoader loader, ClassFileReader bytecodeReader, int major) {
    // For major versions up to V1_3 the parent constructor gets a null reader instead of the
    // source bytes. A null loader falls back to the system class loader, so resolution always has
    // one.
    ClassHierarchyWriter fieldHierarchyWriter = new ClassHierarchyWriter(bytecodeReader.getMajorVersion() <= Opcodes.V1_3 ? null : bytecodeReader, major);
    fieldHierarchyWriter.classLoader = loader != null ? loader : MiscUtil.getSystemClassLoader();
    fieldHierarchyWriter.module = module;
    fieldHierarchyWriter.classBytes = bytecodeReader;
    fieldHierarchyWriter.className = bytecodeReader.getClassName().replace('/', '.');
    return fieldHierarchyWriter;
  }

  @Override
  protected String getCommonSuperClass(String type1, String type2) {
    StopWatch watch = PerfTimer.start("getCommonSuperClass");
    try {
      String commonSuperClass = findCommonSuperClass(type1, type2);
      if (log.isTraceEnabled()) {
        log.trace("Found common super class '" + commonSuperClass + "' for '" + type1 + "', '" + type2 +  "'.");
      }
      return commonSuperClass;
    } finally {
      watch.stop();
    }
  }

  protected String findCommonSuperClass(String type1, String type2) {
    // Identical names, or either side being Object, need no lookup.
    if (type1.equals(type2)) {
      return type1;
    }
    if ("java/lang/Object".equals(type1) || "java/lang/Object".equals(type2)) {
      return "java/lang/Object";
    }
    if (log.isTraceEnabled()) {
      log.trace("Find common super class '" + type1 + "', '" + type2 + "' in '" + className + "'.");
    }
    TypeNode node1 = lookupType(type1.replace('/', '.'), classLoader);
    TypeNode node2 = lookupType(type2.replace('/', '.'), classLoader);

    // When one type already extends or implements the other, the wider one is the answer,
    // converted back to slash form.
    if (node1.isAssignableFrom(node2)) {
      return node1.getName().replace('.', '/');
    } else if (node2.isAssignableFrom(node1)) {
      return node2.getName().replace('.', '/');
    }

    // Fall back to Object when either type is an interface
    if (node1.isInterface() || node2.isInterface()) {
      return "java/lang/Object";
    }

    // Example: java/util/ArrayList and java/util/LinkedList are not assignable either way and
    // neither is an interface. The loop climbs from ArrayList to AbstractList, which LinkedList
    // extends, and returns java/util/AbstractList.
    do {
      node1 = node1.getSuperType();
    } while (!node1.isAssignableFrom(node2));
    return node1.getName().replace('.', '/');
  }

  TypeNode lookupType(String className, ClassLoader loader) {
    TypeNode node = nodeCache.get(className);
    // UnresolvedType results are cached too, so a failed name is not looked up again.
    if (node == null) {
      node = resolveType(className, loader);
      nodeCache.put(className, node);
    }
    return node;
  }

  private TypeNode resolveType(String className, ClassLoader loader) {
    // The class being written is described from its own bytes and the writer's loader, not from
    // any loaded copy.
    if (this.className.equals(className)) {
      return new BytecodeType(this, classBytes, className, classLoader);
    }

    String classResource = className.replace('.', '/') + ".class";
    TypeNode classNode = findInLoader(loader, classResource, className);
    if (classNode != null) {
      return classNode;
    }

    // The writer's own loader gets a second chance when the caller passed a different one, such as
    // a BytecodeType's providing loader.
    if (loader != classLoader) {
      classNode = findInLoader(classLoader, classResource, className);
      if (classNode != null) {
        return classNode;
      }
    }

    // Module layers are searched only on Java 9 or later, when a module with a layer was given.
    // The identity-based set starts with the loaders already tried.
    if (EnvironmentUtil.hasJava9() && module != null && module.getLayer() != null) {
      Set<ClassLoader> checked = Collections.newSetFromMap(new IdentityHashMap<ClassLoader, Boolean>());
      checked.add(classLoader);
      checked.add(loader);
      checked.add(null); // modules of the bootstrap loader report a null class loader
      // Pre-adding null also keeps findInLayer from passing a bootstrap module's null loader to
      // findInLoader.
      TypeNode typeNode = findInLayer(module.getLayer(), checked, classResource, className);
      if (typeNode != null) {
        return typeNode;
      }
    }

    return new UnresolvedType(this, className);
  }

  private TypeNode findInLayer(ModuleLayer layer, Set<ClassLoader> checked, String classResource, String className) {
    // Depth-first: every module of this layer comes first, then each parent layer recursively. The
    // shared set means a loader met in several layers is read once.
    for (Module bootModule: layer.modules()) {
      if (checked.add(bootModule.getClassLoader())) { // Do not check same class-loader twice
        TypeNode typeNode = findInLoader(bootModule.getClassLoader(), classResource, className);
        if (typeNode != null) {
          log.info("Found class {} from modular layer", className);
          return typeNode;
        }
      }
    }

    for (ModuleLayer parent: layer.parents()) {
      TypeNode typeNode = findInLayer(parent, checked, classResource, className);
      if (typeNode != null) {
        return typeNode;
      }
    }
    return null;
  }

  private TypeNode findInLoader(ClassLoader tmpLoader, String classResource, String className) {
    // An already loaded class is used reflectively. Otherwise the .class resource is read and
    // parsed. A missing resource yields null, so the caller moves on to the next loader.
    Class cls = LoadedClassFinder.findLoadedClass(tmpLoader, className);
    if (cls != null) {
      return new ReflectiveType(cls);
    }

    InputStream is = tmpLoader.getResourceAsStream(classResource);
    if (is == null) {
      return null;
    }
    return new BytecodeType(this, new ClassFileReader(IoUtil.getBytesAndClose(is)), className, tmpLoader);
  }

}
