/*
 * A Javassist class pool tied to one class being processed and its loader, which narrows which
 * names it resolves. get reduces array and descriptor names to their component name. It serves the
 * processed class and names the processor accepts, mapping default-package names through the
 * processor's implicit class names. Other names resolve only when already cached here or in a
 * shared cache of java.* classes. That shared cache sits behind a static soft reference, so every
 * access checks for null or recreates it.
 */
package org.zeroturnaround.javarebel.integration.support;

import com.talnolio.javarebel.tj;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * <code>ClassPool</code> used for a <code>JavassistClassBytecodeProcessor</code>, minor
 * differences from the generic <code>ClassPool</code>:
 * <ul>
 * <li>Non-dynamic java.* classes are put into a shared soft-referenced cache</li>
 * <li>Lookups fall back to that shared cache</li>
 * <li>Classes in the default package are resolved through the processor's
 * implicit class names</li>
 * </ul>
 */
class RebelClassPool extends ClassPool {

  private static final Logger log = LoggerFactory.getLogger("SDK-CBP");
  private static Reference ctClassCache = new SoftReference(
      new tj());

  private final JavassistClassBytecodeProcessor processor;
  private final ClassLoader cl;
  private final String classname;
  private final boolean processingClassInDefaultPkg;

  public RebelClassPool(JavassistClassBytecodeProcessor processor, ClassLoader cl, String classname) {
    this.processor = processor;
    this.cl = cl;
    this.classname = classname;
    Map cache = getCtClassCache();
    if (cache != null) {
      // Dropping the processed class from the shared cache keeps a stale shared copy from standing
      // in for it.
      cache.remove(classname);
    }
    this.processingClassInDefaultPkg = isClassInDefaultPackage(classname);
  }

  /**
   * The body is empty: calling it only forces this class's static initialization, which creates
   * the shared cache.
   */
  public static void init() {}

  public CtClass get(String classname) throws NotFoundException {
    String name = classname;
    // A descriptor such as "[[I" becomes "int[][]", and the loop below strips that to "int". An
    // empty name throws StringIndexOutOfBoundsException here.
    if (name.charAt(0) == '[') {
      name = Descriptor.toClassName(name);
    }
    while (name.endsWith("[]")) {
      name = name.substring(0, name.lastIndexOf('['));
    }

    // Decisions use the component name, but super.get always receives the original name, array
    // form included.
    if (this.classname.equals(name)) {
      return super.get(classname);
    }
    if (processor.acceptPathAsClass(name)) {
      if (!isClassInDefaultPackage(name)) {
        return super.get(classname);
      } else {
        if (processor.getImplicitClassNames() != null) {
          CtClass cls = tryLoadFromImplicitImports(classname, name);
          if (cls != null) {
            return cls;
          }
        }
        // A default-package name with no implicit mapping resolves only when the processed class
        // itself has no package.
        if (processingClassInDefaultPkg) {
          return super.get(classname);
        }
      }
    }
    // getCached also consults the shared cache, so java.* classes parsed by another pool can be
    // returned here.
    if (getCached(name) != null) {
      return super.get(classname);
    }
    throw new NotFoundException(classname);
  }

  private CtClass tryLoadFromImplicitImports(String clsname, String name) throws NotFoundException {
    // The lookup key is the component type name, so for "Foo[]" the key is "Foo".
    String pack = (String) processor.getImplicitClassNames().get(name);
    if (pack != null) {
      String fullName = clsname.charAt(0) == '[' ? Descriptor.toClassName(clsname) : clsname;
      // For a mapped value V and clsname "Foo[][]", this loads V + "[][]".
      return super.get(pack + fullName.substring(name.length()));
    }
    RebelClassPool.log.trace("Did not find package for {} from {}", name, clsname);
    return null;
  }

  protected CtClass getCached(String classname) {
    CtClass cachedClass = super.getCached(classname);
    if (cachedClass == null && cl != null) {
      Map cache = getCtClassCache();
      if (cache != null) {
        cachedClass = (CtClass) cache.get(classname);
        // The hit goes through the superclass method, so it is not written back into the shared
        // map.
        if (cachedClass != null) {

          // register the shared class in this pool's own cache as well
          super.cacheCtClass(classname, cachedClass, false);
          log.trace("Found cached Javassist class for {}", classname);
        }
      }
    }
    return cachedClass;
  }

  protected void cacheCtClass(String classname, CtClass c, boolean dynamic) {
    // keep non-dynamic java.* classes in the shared cache
    if (!dynamic && classname.startsWith("java.") && cl != null) {
      // A pool without a class loader keeps its java.* classes to itself.
      getOrCreateCtClassCache().put(classname, c);
      log.trace("Cached Javassist class for {}", classname);
    }
    super.cacheCtClass(classname, c, dynamic);
  }

  protected CtClass removeCached(String classname) {
    Map cache = getCtClassCache();
    if (cache != null) {
      // Removing from both caches makes a later lookup reparse instead of reviving the shared
      // copy.
      cache.remove(classname);
    }
    return super.removeCached(classname);
  }

  public void clearCache() {
    // Only this pool's own table is emptied; the shared cache keeps its entries.
    this.classes.clear();
  }

  private synchronized Map getCtClassCache() {
    return (Map) ctClassCache.get();
  }

  private synchronized Map getOrCreateCtClassCache() {
    Map cache = (Map) ctClassCache.get();
    // If the collector cleared the soft reference, a fresh map is created and the static reference
    // replaced.
    if (cache == null) {
      cache = new tj();
      ctClassCache = new SoftReference(cache);
    }
    return cache;
  }

  private boolean isClassInDefaultPackage(String classname) {
    // Any name without a dot counts, including primitives such as "int".
    return classname.lastIndexOf('.') == -1;
  }
}
