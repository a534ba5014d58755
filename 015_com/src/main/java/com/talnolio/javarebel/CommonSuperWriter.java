/*
 * Class writer whose common-superclass lookup, used during frame computation, reads class files
 * through the loader's resources instead of loading classes. Each type becomes a TypeNode2 kept in
 * typeCache, and TypeNode3 nodes resolve their superclass and interfaces back through cachedType,
 * so the hierarchy is read lazily. The class being written is resolved from its own source reader,
 * and a type whose bytes cannot be read is treated as Object. Writers must come from create, so
 * that loader, source and className are set before any lookup.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.zeroturnaround.javarebel.StopWatch;

public class CommonSuperWriter extends ClassWriter {

  private static final RebelLogger LOG = RebelLogger.getInstance("ClassWriter");

  private static final boolean IS_IBM_VM = System.getProperty("java.vm.vendor").indexOf("IBM Corporation") > -1;
  private static final boolean IS_JROCKIT_VM = System.getProperty("java.vm.name").indexOf("JRockit") != -1;
  private static final String VM_VERSION = System.getProperty("java.vm.version");
  /**
   * On IBM VMs, and on JRockit VMs whose version string sorts above R27.6.0, create builds the
   * writer without the source reader.
   */
  private static final boolean LEGACY_VM = IS_IBM_VM || (IS_JROCKIT_VM && (VM_VERSION.compareTo("R27.6.0") > 0));

  private ClassLoader loader;
  private ClassFileReader source;
  private String className;
  private boolean needsCommonSuper;
  private Map<String, TypeNode2> typeCache = new IdentityWeakMap<String, TypeNode2>(1);

  private CommonSuperWriter(ClassFileReader2 cfr) {
    super(cfr, cfr.getWriterFlags());
  }

  private CommonSuperWriter(int flags) {
    super(flags);
  }

  public static CommonSuperWriter create(ClassLoader loader, ClassFileReader2 cfr) {
    CommonSuperWriter w;
    if (LEGACY_VM) {
      w = new CommonSuperWriter(cfr.getWriterFlags());
    } else {
      w = new CommonSuperWriter(cfr);
    }
    w.loader = loader;
    w.source = cfr;
    w.className = cfr.getClassName().replace('/', '.');
    // Only classes of major version 51 or more get a real common-super search; older classes
    // always get java/lang/Object.
    w.needsCommonSuper = cfr.isJava7Plus();
    return w;
  }

  @Override
  protected String getCommonSuperClass(final String type1, final String type2) {
    if (!needsCommonSuper) {
      return "java/lang/Object";
    }

    // Times the search, and the finally block stops the timer even if the search throws.
    StopWatch watch = PerfTimer.start("getCommonSuperClass");
    try {
      String res = computeCommonSuper(type1, type2);
      if (LOG.isTraceEnabled()) {
        LOG.trace("Found common super class '" + res + "' for '" + type1 + "', '" + type2 + "'.");
      }
      return res;
    } finally {
      watch.stop();
    }
  }

  /**
   * If either type is assignable from the other, that type is the answer; if either is an
   * interface, the answer is Object. Otherwise the first type's superclass chain is climbed until
   * it reaches a class assignable from the second; e.g. for B extends A and C extends A, starting
   * from B it stops at A.
   */
  protected String computeCommonSuper(final String type1, final String type2) {
    if (type1.equals(type2)) {
      return type1;
    }
    if ("java/lang/Object".equals(type1) || "java/lang/Object".equals(type2)) {
      return "java/lang/Object";
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("Find common super class '" + type1 + "', '" + type2 + "' in '" + className + "'.");
    }

    // Names are switched to dotted form to match className and the form used for cache keys.
    TypeNode2 nType1 = cachedType(type1.replace('/', '.'), loader);
    TypeNode2 nType2 = cachedType(type2.replace('/', '.'), loader);

    if (nType1.isAssignableFrom(nType2)) {
      return nType1.getName().replace('.', '/');
    } else if (nType2.isAssignableFrom(nType1)) {
      return nType2.getName().replace('.', '/');
    } else if (nType1.isInterface() || nType2.isInterface()) {
      return "java/lang/Object";
    } else {
      do {
        nType1 = nType1.getSuper();
      } while (!nType1.isAssignableFrom(nType2));
      return nType1.getName().replace('.', '/');
    }
  }

  TypeNode2 cachedType(String name, ClassLoader loader) {
    TypeNode2 res = typeCache.get(name);
    if (res == null) {
      res = loadType(name, loader);
      typeCache.put(name, res);
    }
    return res;
  }

  /**
   * The class being written is resolved from the reader it was created with, not from a resource.
   */
  private TypeNode2 loadType(String name, ClassLoader loader) {
    if (className.equals(name)) {
      return new TypeNode3(this, source, name, loader);
    }

    ClassFileReader typeReader = readClassBytes(name, loader);
    if (typeReader != null) {
      return new TypeNode3(this, typeReader, name, loader);
    } else {
      // A missing or unreadable type becomes a node for Object.
      return new ReflectClassType(Object.class);
    }
  }

  /**
   * A null loader reads from the system loader's resources. A missing resource and a read error
   * both give null, and the stream is closed in every case.
   */
  private static ClassFileReader readClassBytes(String name, ClassLoader loader) {
    String resourceName = name.replace('.', '/') + ".class";
    InputStream stream = (loader == null) ? ClassLoader.getSystemResourceAsStream(resourceName) : loader.getResourceAsStream(resourceName);
    if (stream == null) {
      return null;
    }
    try {
      return new ClassFileReader(FileUtil4.getBytes(stream));
    } catch (IOException e) {
      return null;
    } finally {
      StreamUtil.closeQuietly(stream);
    }
  }
}
