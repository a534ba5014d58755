/*
 * Defines classes into a runtime's class loader through reflective access to private ClassLoader
 * members, first making sure the class's package exists. defineClass derives the package name, and
 * under a lock it calls getPackage and, if the package is missing, ensurePackage. ensurePackage
 * reads specification and implementation attributes from the manifest of the jar holding the
 * class, then calls definePackage. defineClassLocked wraps defineClass with an in-progress mark on
 * the slash-form name. The last jar URL and its manifest are cached per instance, so consecutive
 * classes from one jar reuse the parsed manifest.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class PackageDefiner {

  private static final Method definePackageMethod;
  private static final Method getPackageMethod;
  private static final Field packagesField;

  /**
   * Last known jar file URL.
   */
  private URL lastJarUrl = null;

  /**
   * Last known manifest.
   */
  private SoftReference<Manifest> cachedManifest = null;

  static {
    Method m = null;
    Method m2 = null;
    Field f = null;
    // If any member is missing, class initialization fails, so an instance never runs without
    // these handles.
    try {
      m2 = ClassLoader.class.getDeclaredMethod("getPackage", new Class[] { String.class });
      m2.setAccessible(true);
      m = ClassLoader.class.getDeclaredMethod("definePackage",
                                              new Class[] { String.class,
                                                            String.class,
                                                            String.class,
                                                            String.class,
                                                            String.class,
                                                            String.class,
                                                            String.class,
                                                            URL.class });
      m.setAccessible(true);
      f = ClassLoader.class.getDeclaredField("packages");
      f.setAccessible(true);
    }
    catch (NoSuchMethodException ex) {
      throw new RuntimeException(ex);
    }
    catch (SecurityException ex) {
      throw new RuntimeException(ex);
    }
    catch (NoSuchFieldException ex) {
      throw new RuntimeException(ex);
    }
    finally {
      // They are assigned in finally so that each final field is set on every path, as the
      // language requires.
      definePackageMethod = m;
      getPackageMethod = m2;
      packagesField = f;
    }
  }

  private final ResourceRuntime runtime;

  private final Object packagesMap;

  public PackageDefiner(ResourceRuntime runtime) {
    this.runtime = runtime;
    Object pkgs = null;
    try {
      // If reading the field fails, the error is logged and packagesMap stays null, which makes
      // defineClass lock on the loader itself.
      pkgs = packagesField.get(runtime.getClassLoader());
    }
    catch (IllegalArgumentException e) {
      LoggerFactory.getInstance().error(e);
    }
    catch (IllegalAccessException e) {
      LoggerFactory.getInstance().error(e);
    }
    this.packagesMap = pkgs;
  }

  public Class<?> defineClass(String name, byte[] code, java.security.ProtectionDomain protectionDomain) {
    try {
      ClassLoader cl = runtime.getClassLoader();

      // ensure package
      if (name.lastIndexOf('.') != -1) {
        // For example, "a.b.C" gives "a.b". A name without a dot is in the default package and
        // needs no package defined.
        String pkgname = name.substring(0, name.lastIndexOf('.'));
        Object o = packagesMap != null ? packagesMap : cl;
        // The lookup and the definition share one lock, so two threads cannot both define the same
        // package.
        synchronized (o) {
          if (getPackageMethod.invoke(cl, pkgname) == null) {
            ensurePackage(name, pkgname);
          }
        }
      }

      return ClassLoaderReflection.defineClass(cl, name, code, protectionDomain);
    }
    catch (RebelNoClassDefError e) {
      // This error is passed on without logging, unlike the other failures below.
      throw RebelUtils.rethrow(e);
    }
    catch (Throwable t) {
      LoggerFactory.getInstance().error(t);
      throw RebelUtils.rethrow(t);
    }
  }

  public Class<?> defineClassLocked(String name, byte[] code, java.security.ProtectionDomain protectionDomain) {
    // The name is marked in slash form, for example "a/b/C", and the mark is cleared in finally
    // even when definition fails.
    InProgressRegistry.markInProgress(name.replace('.', '/'));
    try {
      return defineClass(name, code, protectionDomain);
    }
    finally {
      InProgressRegistry.clearInProgress(name.replace('.', '/'));
    }
  }

  /**
   * Called with the package lock held. A class whose resource is missing, or is not in a jar, gets
   * a package with every attribute null.
   */
  private void ensurePackage(String name, String pkgname) throws IllegalAccessException, InvocationTargetException {
    Resource r = runtime.getResourceSource().getHost().getClassResource(name);
    URL jarUrl = r == null ? null : r.toURL();
    String specTitle = null;
    String specVersion = null;
    String specVendor = null;
    String implTitle = null;
    String implVersion = null;
    String implVendor = null;
    if (jarUrl != null && ResourceUtils.isJarURL(jarUrl)) {
      JarFile jarFile = null;
      try {
        URL jarFileUrl = ResourceUtils.extractJarFileURL(jarUrl);
        Manifest manifest = null;
        // The cached manifest is reused only for the same jar URL and only while the soft
        // reference still holds it; otherwise the jar is reopened.
        if (lastJarUrl != null && jarFileUrl.toString().equals(lastJarUrl.toString())) {
          manifest = cachedManifest.get();
        }
        if (manifest == null) {
          jarFile = new JarFile(ResourceUtils.getFile(jarFileUrl));
          manifest = jarFile.getManifest();
          lastJarUrl = jarFileUrl;
          cachedManifest = new SoftReference<Manifest>(manifest);
        }

        if (manifest != null) {
          String entryPath = pkgname.replace('.', '/') + "/";
          // Per-package entries are keyed by a slash path with a trailing slash, for example
          // "a/b/". These take precedence, and the main attributes only fill values that are still
          // null.
          Attributes entryAttributes = manifest.getAttributes(entryPath);
          if (entryAttributes != null) {
            specTitle = entryAttributes.getValue(Attributes.Name.SPECIFICATION_TITLE);
            specVersion = entryAttributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
            specVendor = entryAttributes.getValue(Attributes.Name.SPECIFICATION_VENDOR);
            implTitle = entryAttributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
            implVersion = entryAttributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            implVendor = entryAttributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
          }
          Attributes mainAttributes = manifest.getMainAttributes();
          if (mainAttributes != null) {
            if (specTitle == null) {
              specTitle = mainAttributes.getValue(Attributes.Name.SPECIFICATION_TITLE);
            }
            if (specVersion == null) {
              specVersion = mainAttributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
            }
            if (specVendor == null) {
              specVendor = mainAttributes.getValue(Attributes.Name.SPECIFICATION_VENDOR);
            }
            if (implTitle == null) {
              implTitle = mainAttributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
            }
            if (implVersion == null) {
              implVersion = mainAttributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            }
            if (implVendor == null) {
              implVendor = mainAttributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
            }
          }
        }
      }
      catch (IOException ex) {
        // A jar that cannot be read is logged, and the package is still defined, with whatever
        // attributes were found.
        LoggerFactory.getInstance().error(ex);
      }
      finally {
        try {
          if (jarFile != null) {
            jarFile.close();
          }
        }
        catch (IOException e) {
          LoggerFactory.getInstance().error(e);
        }
      }
    }

    // The last argument is the seal base; passing null leaves the package unsealed.
    definePackageMethod.invoke(runtime.getClassLoader(),
        pkgname,
        specTitle,
        specVersion,
        specVendor,
        implTitle,
        implVersion,
        implVendor,
        null);
  }

  public Class<?> findLoadedClass(String fullName) {
    return ClassLoaderReflection.findLoadedClass(runtime.getClassLoader(), fullName);
  }
}
