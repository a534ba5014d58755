package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.ProtectionDomain;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Class loading utilities and tracking when classes are being loaded.
 * 
 */
public final class ClassDefiner {

  private static final BootLogs log = BootLogs.getInstance("Core");

  /**
   * Reflective handles to protected ClassLoader methods. They are invoked on whichever loader the
   * provider returns at call time.
   */
  private static final Method defineClassMethod;
  private static final Method definePackageMethod;
  private static final Method getPackageMethod;

  static {
    Method defineClass = null;
    Method getPackage = null;
    Method definePackage = null;
    try {
      // Find ClassLoader.defineClass method and make it accessible.
      defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class,
                                                        int.class, int.class, ProtectionDomain.class);
      defineClass.setAccessible(true);
      // Get the package lookup and definition methods.
      getPackage = ClassLoader.class.getDeclaredMethod("getPackage", String.class);
      getPackage.setAccessible(true);
      definePackage = ClassLoader.class.getDeclaredMethod("definePackage", String.class, String.class, String.class,
                                                          String.class, String.class, String.class, String.class,
                                                          URL.class);
      definePackage.setAccessible(true);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    } catch (SecurityException e) {
      throw new RuntimeException(e);
    } finally {
      // Assigned in finally so the finals are definitely assigned on every path. A lookup failure
      // still aborts class initialization through the rethrown exception.
      defineClassMethod = defineClass;
      definePackageMethod = definePackage;
      getPackageMethod = getPackage;
    }
  }

  private final ClassLoaderProvider classLoaderSource;
  private final ClassLoaderRebelSource resourceSource;

  /**
   * One-entry manifest cache keyed by jar URL. The soft reference lets the collector drop the
   * manifest, after which it is read again.
   */
  private URL lastJarUrl = null;
  private SoftReference<Manifest> cachedManifest = null;

  public ClassDefiner(ClassLoaderProvider classLoaderSource, ClassLoaderRebelSource resourceSource) {
    this.classLoaderSource = classLoaderSource;
    this.resourceSource = resourceSource;
  }

  /**
   * Defines a class in the provided class loader.
   * 
   * @param name class name
   * @param b class bytes
   * @param pd protection domain.
   * @return created class
   */
  public Class<?> defineClass(String name, byte[] b, ProtectionDomain pd) {
    return defineClass(name, b, pd, true);
  }

  /**
   * Defines a class in the provided class loader.
   * 
   * @param name class name
   * @param b class bytes
   * @param pd protection domain.
   * @return created class
   */
  public Class<?> defineClass(String name, byte[] b, ProtectionDomain pd, boolean definePackage) {
    try {
      ClassLoader loader = classLoaderSource.getClassLoader();
      // Names without a '.' are in the unnamed package, so no package is defined for them. The
      // package is defined before the class so that it carries the manifest attributes looked up
      // in ensurePackageDefined.
      if (definePackage && name.lastIndexOf('.') != -1) {
        ensurePackageDefined(name, name.substring(0, name.lastIndexOf('.')));
      }
      return (Class<?>)defineClassMethod.invoke(loader, name, b, 0, b.length, pd);
    } catch (InvocationTargetException e) {
      // Unwrap the reflective wrapper so callers see the loader's own error. Ignored exceptions
      // are still rethrown, just not logged.
      Throwable cause = e.getTargetException();
      if (!InternalFactory.getInstance().getClassBytecodeProcessorIntegration().isIgnoredException(cause)) {
        log.error(cause);
      }
      throw RebelUtil.rethrow(cause);
    } catch (Throwable th) {
      // Any other failure, including reflective access errors, is logged and the class bytes are
      // dumped before rethrowing.
      log.error(th);
      log.dumpUnchecked(name, b);
      throw RebelUtil.rethrow(th);
    }
  }

  /**
   * Tracks a class being loaded.
   * 
   * @param name class name
   * @param b class bytecode
   * @param pd protection domain.
   * @return loaded class
   */
  public Class<?> defineClassGuarded(String name, byte[] b, final ProtectionDomain pd) {
    return defineClassGuarded(name, b, pd, true);
  }

  /**
   * Tracks a class being loaded.
   * 
   * @param name class name
   * @param b class bytecode
   * @param pd protection domain.
   * @return loaded class
   */
  public Class<?> defineClassGuarded(String name, byte[] b, final ProtectionDomain pd, boolean definePackage) {
    // The slash form is registered only while defining. afterDefineClass returns early for
    // registered names, so classes defined here skip member tracking and load listeners.
    // Unregistering in finally keeps a failed define from leaving the name registered.
    ThreadNameRegistry.register(name.replace('.', '/'));
    try {
      return defineClass(name, b, pd, definePackage);
    } finally {
      ThreadNameRegistry.unregister(name.replace('.', '/'));
    }
  }

  private Manifest readJarManifest(URL url) throws IOException {
    URL jarURL = ResourceUtils.extractJarFileURL(url);

    Manifest manifest = null;
    // URLs are compared as strings rather than with URL.equals, which may resolve host names.
    if (lastJarUrl != null && jarURL.toString().equals(lastJarUrl.toString())) {
      // A cleared reference and a cached null manifest both yield null here, which forces a
      // reread.
      manifest = cachedManifest.get();
    }
    if (manifest == null) {
      StopWatch timer = PerfTimer.start("getManifestForJar");
      try {
        log.trace("Getting manifest by url {} for class {}", jarURL, url);

        // The connection is opened on the entry URL. A JarURLConnection returns the manifest of
        // its enclosing jar.
        URLConnection conn = url.openConnection();
        if (conn instanceof JarURLConnection) {
          manifest = ((JarURLConnection)conn).getManifest();
        } else {
          // Other connections read the manifest straight from the jar file. The file is opened
          // without verification and always closed.
          JarFile jf = new JarFile(ResourceUtils.getFile(jarURL), false);
          try {
            manifest = jf.getManifest();
          } finally {
            jf.close();
          }
        }
      } finally {
        timer.stop();
      }
      lastJarUrl = jarURL;
      cachedManifest = new SoftReference<Manifest>(manifest);
    }
    return manifest;
  }

  private Manifest readManifestForPackage(URL packagePath, String pkg) throws IOException {
    Object content = packagePath.getContent();
    VirtualFileWrapper file = new VirtualFileWrapper(content);

    // going up to the parent folder of package is the same as adding one for each '.' in package name
    int parentDirs = StringUtils.isEmpty(pkg) ? 0 : StringUtils.countMatches(pkg, ".") + 1;

    // The loop runs parentDirs + 1 times, and the first step goes from the class file to its
    // directory. Running out of parents means there is no manifest.
    for (int i = 0; i <= parentDirs; i++) {
      file = file.getParent();
      if (file == null) {
        return null;
      }
    }
    VirtualFileWrapper manifest = file.getChild("META-INF/MANIFEST.MF");
    // A missing entry, or a directory by that name, means there is no manifest.
    if (manifest == null || !manifest.isFile()) {
      return null;
    }
    InputStream stream = manifest.openStream();
    try {
      return new Manifest(stream);
    } finally {
      StreamUtil.closeQuietly(stream);
    }
  }

  private Package findPackage(String name) {
    ClassLoader loader = classLoaderSource.getClassLoader();
    try {
      return (Package)getPackageMethod.invoke(loader, name);
    } catch (Exception e) {
      throw RebelUtil.rethrow(e);
    }
  }

  private Package definePackage(String name, String specTitle, String specVersion, String specVendor,
                                String implTitle, String implVersion, String implVendor, URL sealBase) {
    ClassLoader loader = classLoaderSource.getClassLoader();
    try {
      return (Package)definePackageMethod.invoke(loader, name, specTitle, specVersion, specVendor,
                                                 implTitle, implVersion, implVendor, sealBase);
    } catch (Exception e) {
      throw RebelUtil.rethrow(e);
    }
  }

  private void ensurePackageDefined(String className, String packageName) {
    // Packages that are already defined keep their existing attributes.
    if (findPackage(packageName) != null) {
      return;
    }
    Resource resource = resourceSource.getHost().getClassResource(className);
    URL url = resource == null ? null : resource.toURL();

    String specificationTitle = null;
    String specificationVersion = null;
    String specificationVendor = null;
    String implementationTitle = null;
    String implementationVersion = null;
    String implementationVendor = null;

    boolean isJar = ResourceUtils.isJarURL(url);
    boolean isVfsPackage = VirtualFileWrapper.hasVfsContent(url);
    if (isJar || isVfsPackage) {
      try {
        Manifest manifest = null;
        if (isJar) {
          manifest = readJarManifest(url);
        } else if (isVfsPackage) {
          manifest = readManifestForPackage(url, packageName);
        }
        if (manifest != null) {
          // The per-package section is read first: package org.example is looked up under the
          // entry name org/example/. Main attributes below only fill values that section left
          // null.
          Attributes packageAttributes = manifest.getAttributes(packageName.replace('.', '/').concat("/"));
          if (packageAttributes != null) {
            specificationTitle = packageAttributes.getValue(Attributes.Name.SPECIFICATION_TITLE);
            specificationVersion = packageAttributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
            specificationVendor = packageAttributes.getValue(Attributes.Name.SPECIFICATION_VENDOR);
            implementationTitle = packageAttributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
            implementationVersion = packageAttributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            implementationVendor = packageAttributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
          }
          Attributes attributes = manifest.getMainAttributes();
          if (attributes != null) {
            if (specificationTitle == null) {
              specificationTitle = attributes.getValue(Attributes.Name.SPECIFICATION_TITLE);
            }
            if (specificationVersion == null) {
              specificationVersion = attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
            }
            if (specificationVendor == null) {
              specificationVendor = attributes.getValue(Attributes.Name.SPECIFICATION_VENDOR);
            }
            if (implementationTitle == null) {
              implementationTitle = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
            }
            if (implementationVersion == null) {
              implementationVersion = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            }
            if (implementationVendor == null) {
              implementationVendor = attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
            }
          }
        }
      } catch (IOException e) {
        // An unreadable manifest is logged, and the package is still defined with whatever
        // attributes were read before the failure.
        log.error(e);
      }
    }

    try {
      // The seal base is always null, so packages defined here are never sealed.
      definePackage(packageName, specificationTitle, specificationVersion, specificationVendor,
                    implementationTitle, implementationVersion, implementationVendor, null);
    } catch (IllegalArgumentException e) {
      // Another definition may have happened since the first lookup. The error is rethrown only if
      // the package is still missing.
      if (findPackage(packageName) == null) {
        log.error("Failed to define package: " + packageName, e);
        throw e;
      }
    }
  }

  /**
   * True for the error a loader throws when a class of that name is already defined in it, e.g.
   * "loader 'app' attempted duplicate class definition for a.B".
   */
  public static boolean isDuplicateDefinitionError(ClassLoader loader, LinkageError e) {
    String message = e.getMessage();
    return message != null && message.contains("duplicate class definition");
  }

  /**
   * Finds class from the class loader's loaded class cache.
   * 
   * @param name class name.
   * @return class if it is loaded.
   */
  public final Class<?> findLoadedClass(String name) {
    return FindLoadedClassHelper.findLoadedClass(classLoaderSource.getClassLoader(), name);
  }

  /**
   * Loads the class through the loader without initializing it; null when it cannot be found or linked.
   */
  public static Class<?> tryLoad(ClassLoader loader, String name) {
    try {
      return Class.forName(name, false, loader);
    } catch (ClassNotFoundException | LinkageError e) {
      return null;
    }
  }

  /**
   * Defines a class straight in the given loader (its protected defineClass, no protection domain
   * and no package attributes). The name may be given in internal form.
   */
  public static Class<?> defineClass(ClassLoader loader, String name, byte[] b) {
    try {
      return (Class<?>) defineClassMethod.invoke(loader, name.replace('/', '.'), b, 0, b.length, null);
    } catch (InvocationTargetException e) {
      throw RebelUtil.rethrow(e.getTargetException());
    } catch (IllegalAccessException e) {
      throw RebelUtil.rethrow(e);
    }
  }

  /**
   * Defines a class in the package and loader of neighbor, through a lookup on that class.
   */
  public static Class<?> defineNeighbor(Class<?> neighbor, byte[] b) {
    try {
      return com.talnolio.jrebelbase.methodhandle.LookupFactory.forClass(neighbor).defineClass(b);
    } catch (IllegalAccessException e) {
      throw RebelUtil.rethrow(e);
    }
  }

  /**
   * Defines a hidden nestmate class of host, initialized, and returns it.
   */
  public static Class<?> defineHiddenClass(Class<?> host, byte[] b) {
    try {
      return com.talnolio.jrebelbase.methodhandle.LookupFactory.forClass(host)
          .defineHiddenClass(b, true, java.lang.invoke.MethodHandles.Lookup.ClassOption.NESTMATE).lookupClass();
    } catch (IllegalAccessException e) {
      throw RebelUtil.rethrow(e);
    }
  }
}
